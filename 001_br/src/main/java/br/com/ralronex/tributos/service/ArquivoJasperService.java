package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ArquivoJasper;
import br.com.ralronex.tributos.enums.TipoArquivoJasper;

import org.springframework.stereotype.Service;

/**
 * Modelos Jasper enviados pela entidade para substituir os relatórios padrão.
 */
@Service
public class ArquivoJasperService extends CrudService<ArquivoJasper, Long> {

    /**
     * O modelo próprio do tipo, ou null quando vale o relatório padrão.
     */
    public ArquivoJasper buscarArquivoJasperPorTipo(TipoArquivoJasper tipo) {
        return getRepository().findOne((root, query, cb) -> cb.equal(root.get("tipo"), tipo)).orElse(null);
    }
}

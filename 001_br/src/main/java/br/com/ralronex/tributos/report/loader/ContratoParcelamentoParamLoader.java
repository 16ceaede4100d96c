package br.com.ralronex.tributos.report.loader;

import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.service.ContextService;

import org.springframework.stereotype.Component;

/**
 * Parâmetros do relatório do contrato e da situação do contrato de parcelamento, impresso pelo AISE.
 */
@Component
public class ContratoParcelamentoParamLoader extends AiseParamLoader {

    public ContratoParcelamentoParamLoader(EntidadeRepository entidadeRepository, ContextService contextService) {
        super(entidadeRepository, contextService);
    }

    /**
     * Os parâmetros do relatório, com o exercício corrente.
     */
    public String load() {
        return montar();
    }
}

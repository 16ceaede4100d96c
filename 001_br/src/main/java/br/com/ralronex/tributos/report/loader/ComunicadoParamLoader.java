package br.com.ralronex.tributos.report.loader;

import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.service.ContextService;

import org.springframework.stereotype.Component;

/**
 * Parâmetros do relatório do comunicado ao contribuinte, impresso pelo AISE.
 */
@Component
public class ComunicadoParamLoader extends AiseParamLoader {

    public ComunicadoParamLoader(EntidadeRepository entidadeRepository, ContextService contextService) {
        super(entidadeRepository, contextService);
    }

    /**
     * Os parâmetros do relatório, com o exercício corrente.
     */
    public String load() {
        return montar();
    }
}

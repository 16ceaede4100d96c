package br.com.ralronex.tributos.report.loader;

import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.service.ContextService;

import org.springframework.stereotype.Component;

/**
 * Parâmetros do relatório da petição de dívida ativa, impresso pelo AISE.
 */
@Component
public class PeticaoDividaAtivaParamLoader extends AiseParamLoader {

    public PeticaoDividaAtivaParamLoader(EntidadeRepository entidadeRepository, ContextService contextService) {
        super(entidadeRepository, contextService);
    }

    /**
     * Os parâmetros do relatório, com o exercício do documento.
     */
    public String load(Long exercicio) {
        return montar(exercicio);
    }
}

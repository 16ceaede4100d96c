package br.com.ralronex.tributos.report.loader;

import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.service.ContextService;

import org.springframework.stereotype.Component;

/**
 * Parâmetros do relatório da certidão de dívida ativa (CDA), impresso pelo AISE.
 */
@Component
public class CertidaoDividaAtivaParamLoader extends AiseParamLoader {

    public CertidaoDividaAtivaParamLoader(EntidadeRepository entidadeRepository, ContextService contextService) {
        super(entidadeRepository, contextService);
    }

    /**
     * Os parâmetros do relatório, com o exercício do documento.
     */
    public String load(Long exercicio) {
        return montar(exercicio);
    }
}

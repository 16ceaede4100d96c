package br.com.ralronex.tributos.service.sanepar;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.sanepar.SaneparConfiguracao;
import br.com.ralronex.tributos.service.ContextService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sanepar settings of the principal entidade, one per exercício.
 */
@Service
public class SaneparConfiguracaoService extends CrudService<SaneparConfiguracao, Long> {

    private final ContextService contextService;

    public SaneparConfiguracaoService(ContextService contextService) {
        this.contextService = contextService;
    }

    /**
     * The configuration of the exercício, with its debt and tax per kind of lot; a missing one is
     * a validation error, which leaves the caller's transaction to commit (the Sanepar processing
     * records it on the item and saves the item in the same chunk).
     */
    @Transactional(readOnly = true, noRollbackFor = EloValidationException.class)
    public SaneparConfiguracao getConfiguracao(Long exercicio) {
        Long entidade = contextService.getEntidadePrincipal();
        return getEm().createQuery("select distinct c from SaneparConfiguracao c left join fetch c.tipos "
                        + "where c.entidade = :entidade and c.exercicio = :exercicio", SaneparConfiguracao.class)
                .setParameter("entidade", entidade)
                .setParameter("exercicio", exercicio)
                .getResultStream()
                .findFirst()
                .orElseThrow(() -> new EloValidationException(String.format(
                        "Não foi encontrada configuração Sanepar da entidade %d para o exercício %d.", entidade, exercicio)));
    }
}

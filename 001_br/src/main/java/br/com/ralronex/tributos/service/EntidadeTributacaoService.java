package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.EntidadeTributacao;

import org.springframework.stereotype.Service;

/**
 * Parâmetros de tributação de uma entidade por exercício.
 */
@Service
public class EntidadeTributacaoService extends CrudService<EntidadeTributacao, Long> {

    /**
     * A linha da entidade no exercício, ou null quando a entidade não tem parâmetros nesse ano.
     */
    public EntidadeTributacao findByEntidadeIdAndExercicio(Long entidade, Long exercicio) {
        return getRepository().findOne((root, query, cb) -> cb.and(
                cb.equal(root.get("entidade").get("id"), entidade),
                cb.equal(root.get("exercicio"), exercicio)))
                .orElse(null);
    }
}

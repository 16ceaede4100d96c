package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Tributo;

import org.springframework.stereotype.Service;

/**
 * Tributos (receitas) de cada entidade e exercício.
 */
@Service
public class TributoService extends CrudService<Tributo, Long> {

    /**
     * O tributo do código na entidade e exercício, ou null.
     */
    public Tributo findByEntidadeAndExercicioAndTributo(Long entidade, Long exercicio, String tributo) {
        return getRepository().findOne((root, query, cb) -> cb.and(
                        cb.equal(root.get("entidade"), entidade),
                        cb.equal(root.get("exercicio"), exercicio),
                        cb.equal(root.get("tributo"), tributo)))
                .orElse(null);
    }
}

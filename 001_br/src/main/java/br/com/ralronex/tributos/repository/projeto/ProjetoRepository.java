/*
 * Spring Data repository for Projeto entities keyed by ProjetoPK, adding one JPQL query that lists
 * the projects of a given process and exercise whose ISS integration flag is set.
 */
package br.com.ralronex.tributos.repository.projeto;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.projeto.Projeto;
import br.com.ralronex.tributos.domain.projeto.ProjetoPK;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjetoRepository extends CrudRepository<Projeto, ProjetoPK> {
    /**
     * Both parts of the process key must match, so a matching process id with another exercise
     * returns an empty list rather than failing.
     */
    @Query("select p from Projeto p where p.processo.id.idProcesso = :idProcesso " +
            "and p.processo.id.exercicio = :exercicio " +
            "and p.integraIss = true")
    List<Projeto> findAllProjetosIntegradosByProcessoAndExercicio(@Param("idProcesso") final Long idProcesso,
                                                          @Param("exercicio") final Long exercicio);
}

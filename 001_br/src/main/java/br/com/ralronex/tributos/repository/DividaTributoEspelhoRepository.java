/*
 * Looks up the mirror record of a dívida and tribute pair within one entity and exercise.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.DividaTributoEspelho;
import br.com.ralronex.tributos.domain.DividaTributoEspelhoId;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DividaTributoEspelhoRepository
        extends CrudRepository<DividaTributoEspelho, DividaTributoEspelhoId> {

    /**
     * guiaRecolhimento is compared with id.dividaOrigem and receita with id.tributoOrigem. The
     * Optional is empty when no mirror exists.
     */
    @Query("select dividaespelho from DividaTributoEspelho dividaespelho where id.entidade = :entidade and id.exercicio = :exercicio " +
            " and id.dividaOrigem = :guiaRecolhimento and id.tributoOrigem = :receita")
    Optional<DividaTributoEspelho> loadDividaTributoEspelho(
            @Param("entidade") Long entidade,
            @Param("exercicio") Long exercicio,
            @Param("guiaRecolhimento") Long guiaRecolhimento,
            @Param("receita") String receita);

}

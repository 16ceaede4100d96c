/*
 * Repository for Protesto that adds specification queries, computes the next protesto number for a
 * year, and looks protestos up by document, by batch job execution and by id set.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.protesto.Protesto;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProtestoRepository extends CrudRepository<Protesto, Long>, JpaSpecificationExecutor<Protesto> {

    /**
     * Returns the highest number in the year plus one; with no protesto in that year max is null,
     * so the result is null as well.
     */
    @Query("select max(p.protesto) + 1 from Protesto p where p.exercicio = :exercicio ")
    Long findNextProtesto(@Param("exercicio") Long exercicio);

    Optional<Protesto> findByDocumento(Documento documento);

    /**
     * Pages through the protestos recorded for one batch job execution.
     */
    Page<Protesto> findByBatchJobExecutionId(Long batchJobExecutionId, Pageable pageable);

    List<Protesto> findByIdIn(Set<Long> ids);
}

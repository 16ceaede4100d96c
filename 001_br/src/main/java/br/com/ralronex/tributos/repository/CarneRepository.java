/*
 * Carnês keyed by CarneId, with one lookup that goes from a debt through DebitoCarne. The query
 * matches DebitoCarne.id directly against the debt id. It returns empty when no carnê exists for
 * that debt and payment form; more than one match fails as a single-result query.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Carne;
import br.com.ralronex.tributos.domain.CarneId;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CarneRepository extends CrudRepository<Carne, CarneId> {

    /**
     * The carnê issued for the debt with the given payment form (tribdebitocarne).
     */
    @Query("select debitoCarne.carne from DebitoCarne debitoCarne "
            + "where debitoCarne.id = :idDebito "
            + "and debitoCarne.formaPagamento = :formaPagamento")
    Optional<Carne> findByDebitoAndFormaPagamento(@Param("idDebito") Long idDebito,
                                                  @Param("formaPagamento") Long formaPagamento);
}

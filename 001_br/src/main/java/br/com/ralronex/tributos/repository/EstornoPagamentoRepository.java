/*
 * EstornoPagamento entities under the composite key EstornoPagamentoId. Adds one JPQL query that
 * lists the reversals of a payment by joining to it.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.EstornoPagamento;
import br.com.ralronex.tributos.domain.EstornoPagamentoId;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The query matches the payment's three key parts: entidade, exercicioPagamento and pagamento. It
 * returns reversals ordered by dataEstorno, and an empty list when the payment has none.
 */
public interface EstornoPagamentoRepository extends CrudRepository<EstornoPagamento, EstornoPagamentoId> {

    /**
     * Every reversal of the payment given by its composite key, oldest first.
     */
    @Query("select ep from EstornoPagamento ep "
            + "join ep.pagamento pag "
            + "where pag.id.entidade = :entidade "
            + "and pag.id.exercicioPagamento = :exercicioPagamento "
            + "and pag.id.pagamento = :pagamento "
            + "order by ep.dataEstorno")
    List<EstornoPagamento> findEstornoPagamentoByPagamento(@Param("entidade") Long entidade,
                                                           @Param("exercicioPagamento") Long exercicioPagamento,
                                                           @Param("pagamento") Long pagamento);
}

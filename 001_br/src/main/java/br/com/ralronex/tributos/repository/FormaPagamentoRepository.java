/*
 * Looks up payment forms in two ways: one JPQL query collects the forms set on the parameters of a
 * list of parcelamentos, and one query derived from the method name lists the forms of one tipo.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.TipoFormaPagamento;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FormaPagamentoRepository extends CrudRepository<FormaPagamento, Long> {

    /**
     * Payment forms set on the parameters of the given parcelamentos, each form once.
     */
    @Query("select distinct pp.formaPagamento from Parcelamento p "
            + "join p.paramParcelamento pp "
            + "where p.id in :parcelamentos")
    List<FormaPagamento> findFormaPagamentoParametroParcelamento(@Param("parcelamentos") List<Long> parcelamentos);

    /**
     * Spring Data derives this query from the name: forms whose tipoFormaPagamento equals the
     * argument, in ascending id order.
     */
    List<FormaPagamento> findByTipoFormaPagamentoOrderById(TipoFormaPagamento tipoFormaPagamento);
}

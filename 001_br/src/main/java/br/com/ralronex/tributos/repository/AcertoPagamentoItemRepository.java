package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.AcertoPagamentoItem;
import br.com.ralronex.tributos.domain.AcertoPagamentoItemId;
import br.com.ralronex.tributos.domain.PagamentoId;

public interface AcertoPagamentoItemRepository extends CrudRepository<AcertoPagamentoItem, AcertoPagamentoItemId> {

    /**
     * The adjustment item whose origin is the given payment, or null when there is none.
     */
    AcertoPagamentoItem findByPagamentoOrigemId(PagamentoId pagamentoOrigemId);
}

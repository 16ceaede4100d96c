/*
 * DividaFormaPagamentoTributo entities stored and loaded by their composite key through the shared
 * CrudRepository.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.DividaFormaPagamentoTributo;
import br.com.ralronex.tributos.domain.DividaFormaPagamentoTributoId;

/**
 * Every operation needs a full DividaFormaPagamentoTributoId.
 */
public interface DividaFormaPagamentoTributoRepository extends CrudRepository<DividaFormaPagamentoTributo, DividaFormaPagamentoTributoId> {
}

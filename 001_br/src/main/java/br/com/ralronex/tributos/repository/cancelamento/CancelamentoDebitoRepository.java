/*
 * Persistence access to CancelamentoDebito, keyed by the composite CancelamentoDebitoPk, adding
 * nothing to the inherited CrudRepository operations.
 */
package br.com.ralronex.tributos.repository.cancelamento;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebito;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebitoPk;

public interface CancelamentoDebitoRepository extends CrudRepository<CancelamentoDebito, CancelamentoDebitoPk> {
}

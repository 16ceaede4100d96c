/*
 * Persistence access to ParamParcelamento records by Long id, with inherited operations only.
 */
package br.com.ralronex.tributos.repository.parcelamento;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamento;

public interface ParamParcelamentoRepository extends CrudRepository<ParamParcelamento, Long> {
}

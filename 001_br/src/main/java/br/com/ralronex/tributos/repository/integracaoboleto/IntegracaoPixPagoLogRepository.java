/*
 * Persistence access to IntegracaoPixPagoLog records by Long id, with only the inherited
 * CrudRepository operations.
 */
package br.com.ralronex.tributos.repository.integracaoboleto;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoPixPagoLog;

public interface IntegracaoPixPagoLogRepository extends CrudRepository<IntegracaoPixPagoLog, Long> {
}

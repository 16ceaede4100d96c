/*
 * Persistence access to IntegracaoBoletoPixLog records by Long id, with only the inherited
 * CrudRepository operations.
 */
package br.com.ralronex.tributos.repository.integracaoboleto;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;

public interface IntegracaoBoletoPixLogRepository extends CrudRepository<IntegracaoBoletoPixLog, Long> {
}

/*
 * Repository for RegimeFiscal entities keyed by Long, with no queries.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.mobiliario.RegimeFiscal;

public interface RegimeFiscalRepository extends CrudRepository<RegimeFiscal, Long> {
}

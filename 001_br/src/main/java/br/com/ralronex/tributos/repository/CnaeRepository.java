/*
 * Cnae entities by Long id through the shared CrudRepository, with no queries of their own.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.mobiliario.Cnae;

public interface CnaeRepository extends CrudRepository<Cnae, Long> {
}

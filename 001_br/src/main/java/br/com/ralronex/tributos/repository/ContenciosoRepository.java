/*
 * Contencioso entities stored and loaded by Long id through the shared CrudRepository.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Contencioso;

public interface ContenciosoRepository extends CrudRepository<Contencioso, Long> {
}

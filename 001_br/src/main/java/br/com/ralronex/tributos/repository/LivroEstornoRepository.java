/*
 * Repository for LivroEstorno keyed by Long, with no queries of its own.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.LivroEstorno;

public interface LivroEstornoRepository extends CrudRepository<LivroEstorno, Long> {
}

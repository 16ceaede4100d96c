/*
 * Repository for Logradouro keyed by Long; its one lookup, by cidade id and logradouro, returns
 * empty when nothing matches.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Logradouro;

import java.util.Optional;

public interface LogradouroRepository extends CrudRepository<Logradouro, Long> {

    Optional<Logradouro> findByCidadeIdAndLogradouro(Long cidadeId, Long logradouro);
}

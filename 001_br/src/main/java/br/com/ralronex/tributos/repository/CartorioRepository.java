/*
 * Plain CRUD access to Cartorio rows keyed by a Long id, with no extra queries.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Cartorio;

public interface CartorioRepository extends CrudRepository<Cartorio, Long> {
}

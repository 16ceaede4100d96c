/*
 * Plain CRUD access to CategoriaMobiliario rows keyed by a Long id, with no extra queries.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.CategoriaMobiliario;

public interface CategoriaMobiliarioRepository extends CrudRepository<CategoriaMobiliario, Long> {
}

/*
 * Repository for Livro entities keyed by the composite LivroId, adding no queries.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Livro;
import br.com.ralronex.tributos.domain.LivroId;

public interface LivroRepository extends CrudRepository<Livro, LivroId> {
}

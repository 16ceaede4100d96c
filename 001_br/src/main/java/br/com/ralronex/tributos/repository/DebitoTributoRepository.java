/*
 * CRUD repository for DebitoTributo keyed by the composite DebitoTributoId, with no queries of its
 * own.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.DebitoTributo;
import br.com.ralronex.tributos.domain.DebitoTributoId;

public interface DebitoTributoRepository extends CrudRepository<DebitoTributo, DebitoTributoId> {}

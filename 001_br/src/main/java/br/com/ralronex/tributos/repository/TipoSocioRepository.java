/*
 * Declares the Long-keyed TipoSocio repository, adding nothing to CrudRepository.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.TipoSocio;

public interface TipoSocioRepository extends CrudRepository<TipoSocio, Long> {
}

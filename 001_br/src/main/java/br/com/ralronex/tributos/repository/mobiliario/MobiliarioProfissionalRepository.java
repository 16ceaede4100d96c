/*
 * Provides the shared CRUD operations for CadastroMobiliarioProfissional entities keyed by Long,
 * with no added queries.
 */
package br.com.ralronex.tributos.repository.mobiliario;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioProfissional;

public interface MobiliarioProfissionalRepository extends CrudRepository<CadastroMobiliarioProfissional, Long> {

}

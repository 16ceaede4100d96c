/*
 * Stores and loads ClassificacaoMobiliario entities by Long id through the shared CrudRepository.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.ClassificacaoMobiliario;

public interface ClassificacaoMobiliarioRepository extends CrudRepository<ClassificacaoMobiliario, Long> {
}

/*
 * Repository for DebitoAutomaticoOpcao entities with Long ids, adding no methods to
 * CrudRepository.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.DebitoAutomaticoOpcao;

public interface DebitoAutomaticoOpcaoRepository extends CrudRepository<DebitoAutomaticoOpcao, Long> {

}

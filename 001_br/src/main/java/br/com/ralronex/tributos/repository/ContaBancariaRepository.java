/*
 * Repository for ContaBancaria entities with Long ids, adding nothing to CrudRepository.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.ContaBancaria;

public interface ContaBancariaRepository extends CrudRepository<ContaBancaria, Long> {

}

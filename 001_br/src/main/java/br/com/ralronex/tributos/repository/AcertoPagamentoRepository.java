/*
 * Repository for AcertoPagamento entities with Long ids, declaring no query methods beyond those
 * inherited from CrudRepository.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.AcertoPagamento;

import org.springframework.stereotype.Repository;

@Repository
public interface AcertoPagamentoRepository extends CrudRepository<AcertoPagamento, Long> {}

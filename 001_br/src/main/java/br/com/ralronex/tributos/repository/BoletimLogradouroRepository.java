/*
 * Stores BoletimLogradouro rows by Long id and lists those of one idLogradouroTestada, empty when
 * none exist.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.BoletimLogradouro;

import java.util.List;

public interface BoletimLogradouroRepository extends CrudRepository<BoletimLogradouro, Long> {

    List<BoletimLogradouro> findByIdLogradouroTestada(Long idLogradouroTestada);
}

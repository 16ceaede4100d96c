package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Bairro;

import java.util.Optional;

public interface BairroRepository extends CrudRepository<Bairro, Long> {

    /**
     * Finds a neighbourhood by its city id and its own code; the result is empty when the pair is
     * absent.
     */
    Optional<Bairro> findByCidadeIdAndBairro(Long cidadeId, Long bairro);
}

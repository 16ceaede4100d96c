package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.ParametroPix;

/**
 * PIX parameters, one row per entidade (the entidade is the key).
 */
public interface ParametroPixRepository extends CrudRepository<ParametroPix, Long> {

    /**
     * Null when the entidade has no PIX parameters.
     */
    ParametroPix getByEntidade(Long entidade);
}

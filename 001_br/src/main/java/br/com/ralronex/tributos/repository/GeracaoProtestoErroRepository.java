/*
 * Repository for GeracaoProtestoErro entities keyed by Long, adding nothing to its CrudRepository
 * base.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.protesto.GeracaoProtestoErro;

public interface GeracaoProtestoErroRepository extends CrudRepository<GeracaoProtestoErro, Long> {
}

/*
 * Reads ParametroGeral rows within a modulo, either several parameter names at once or a single
 * one.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.ParametroGeral;

import java.util.Collection;
import java.util.List;

public interface ParametroGeralRepository extends CrudRepository<ParametroGeral, Long> {

    List<ParametroGeral> findByModuloAndParametroIn(String modulo, Collection<String> parametros);

    /**
     * Null when no row matches; Spring Data throws if several do.
     */
    ParametroGeral findByModuloAndParametro(String modulo, String parametro);
}

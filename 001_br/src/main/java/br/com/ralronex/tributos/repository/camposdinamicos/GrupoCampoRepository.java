/*
 * Declares the repository for GrupoCampo entities keyed by Long, with one query method that looks
 * up groups by their FuncionalidadeCampo and returns them as a list.
 */
package br.com.ralronex.tributos.repository.camposdinamicos;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface GrupoCampoRepository extends CrudRepository<GrupoCampo, Long> {

  List<GrupoCampo> findByFuncionalidade(FuncionalidadeCampo funcionalidadeCampo);
}

package br.com.ralronex.tributos.repository.camposdinamicos;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.camposdinamicos.Campo;
import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface CampoRepository extends CrudRepository<Campo, Long> {

  /**
   * Campos that store a calculation result, of the groups with one of the given functionalities.
   */
  List<Campo> findAllByArmazenaResultadoCalculoTrueAndGrupoCampoFuncionalidadeIn(List<FuncionalidadeCampo> funcionalidades);
}

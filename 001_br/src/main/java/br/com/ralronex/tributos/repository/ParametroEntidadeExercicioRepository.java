/*
 * Repository for ParametroEntidadeExercicio with a single lookup by its natural key.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ParametroEntidadeExercicioRepository extends CrudRepository<ParametroEntidadeExercicio, Long>{

	/**
	 * Matches entity id and year through the exercicio association, plus module and parameter
	 * name. Returns null when nothing matches, and Spring Data throws if more than one row
	 * matches.
	 */
	@Query("select param "
			+ "from ParametroEntidadeExercicio param "
			+ "where param.exercicio.entidade.id = :entidade "
			+ "and param.exercicio.exercicio = :exercicio "
			+ "and param.modulo = :modulo "
			+ "and param.parametro = :parametro")
	ParametroEntidadeExercicio findByKey(@Param("entidade") Long entidade, @Param("exercicio") Long exercicio, @Param("modulo") String modulo, @Param("parametro") String parametro);

}

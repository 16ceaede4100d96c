/*
 * Divida entities by Long id. Adds a lookup by the natural key and a JPQL listing of the dividas
 * of one exercicio and tipo that have a tributo with a calculation script.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.TipoDivida;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DividaRepository extends CrudRepository<Divida, Long> {

    /**
     * Derived query on entidade, exercicio and divida. The Optional is empty when nothing matches,
     * and Spring Data throws when several rows match.
     */
    Optional<Divida> findByEntidadeAndExercicioAndDivida(Long entidade, Long exercicio, Long divida);

    /**
     * Dividas of the exercicio and tipo that have at least one tributo with a calculation script.
     */
    @Query("select d from Divida d "
            + "where d.exercicio = :exercicio "
            + "and d.tipoDivida = :tipoDivida "
            + "and exists (select ct.id from CalculoTributo ct join ct.script s where ct.divida = d) "
            + "order by d.divida")
    List<Divida> findByExercicioAndTipoDividaAndWithScriptCalculo(@Param("exercicio") Long exercicio,
                                                                  @Param("tipoDivida") TipoDivida tipoDivida);
}

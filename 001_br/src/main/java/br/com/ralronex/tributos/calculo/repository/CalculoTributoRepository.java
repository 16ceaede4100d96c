package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CalculoTributoRepository extends CrudRepository<CalculoTributo, Long> {

    Optional<CalculoTributo> findFirstByExercicioAndDividaIdAndTributoId(Long exercicio, Long dividaId, Long tributoId);

    Optional<CalculoTributo> findFirstByExercicioAndDividaIdAndTributoIdAndIdNot(Long exercicio, Long dividaId,
                                                                                Long tributoId, Long id);

    /**
     * Another configuration (any other id; any at all for a new one, whose id is null) of the same
     * exercício, dívida and tributo.
     */
    default Optional<CalculoTributo> existsCalculoTributoComConflito(Long id, Long exercicio, Long dividaId,
                                                                     Long tributoId) {
        if (id == null) {
            return findFirstByExercicioAndDividaIdAndTributoId(exercicio, dividaId, tributoId);
        }
        return findFirstByExercicioAndDividaIdAndTributoIdAndIdNot(exercicio, dividaId, tributoId, id);
    }

    List<CalculoTributo> findByDividaInAndExercicio(List<Divida> dividas, Long exercicio);

    /**
     * Same rows as findByDividaInAndExercicio, by divida id, with the script lines loaded in the
     * same query.
     */
    @Query("select distinct ct from CalculoTributo ct "
            + "left join fetch ct.script "
            + "where ct.divida.id in :idsDividas "
            + "and ct.exercicio = :exercicio")
    List<CalculoTributo> findByDividasAndExercicioJoinFetchScript(@Param("idsDividas") List<Long> idsDividas,
                                                                  @Param("exercicio") Long exercicio);
}

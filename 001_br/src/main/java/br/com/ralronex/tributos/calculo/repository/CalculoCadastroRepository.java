/*
 * Spring Data JPA repository for CalculoCadastro records, the per-cadastro entries of a Calculo.
 * It finds the entries with inconsistencies, sums computed values and deductions for a
 * calculation, and lists entries by calculation or by print batch.
 */
package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CalculoCadastroRepository extends CrudRepository<CalculoCadastro, Long> {

    /**
     * Returns only entries of the calculation that have at least one linked inconsistency.
     */
    @Query("select calculoCadastro from CalculoCadastro calculoCadastro where calculoCadastro.calculo.id = :idCalculo and exists (select 1 from calculoCadastro.inconsistencias)")
    List<CalculoCadastro> findInconsistentesByCalculo(@Param("idCalculo") Long idCalculo);

    /**
     * The inner join skips entries without results. Coalesce makes a calculation with no results
     * return 0 instead of null.
     */
    @Query("select coalesce(sum(cr.valor), 0) from CalculoCadastro cc inner join cc.resultados cr where cc.calculo.id = :idCalculo")
    BigDecimal getTotalCalculadoByCalculo(@Param("idCalculo") Long idCalculo);

    /**
     * Sums the deductions of every result in the calculation. The inner joins drop results without
     * deductions, and the total is 0 when none exist.
     */
    @Query("select coalesce(sum(crd.valor), 0) from CalculoCadastro cc inner join cc.resultados cr inner join cr.deducoes crd where cc.calculo.id = :idCalculo")
    BigDecimal getTotalIsencoesByCalculo(@Param("idCalculo") Long idCalculo);

    List<CalculoCadastro> findByCalculo(Calculo calculo);

    /**
     * Walks from print-batch items to their entries. With no distinct, an entry linked by several
     * items of the same batch appears once per item.
     */
    @Query("select calculoCadastro from CalculoLoteImpressaoItem calculoLoteImpressaoItem " +
            "inner join calculoLoteImpressaoItem.calculoLoteImpressao calculoLoteImpressao " +
            "inner join calculoLoteImpressaoItem.calculoCadastro calculoCadastro " +
            "where calculoLoteImpressao.id = :idCalculoLoteImpressao ")
    List<CalculoCadastro> findByLoteImpressao(@Param("idCalculoLoteImpressao") Long idCalculoLoteImpressao);
}

/*
 * Bulk-deletes what a calculation produced for its cadastros, by calculation id. Each delete is a
 * JPQL bulk statement that flushes pending changes first; removeVinculoCalculoCadastro runs them
 * from the most dependent rows up to the CalculoCadastro rows.
 */
package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.calculo.domain.Calculo;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface CalculoRepository extends CrudRepository<Calculo, Long> {

    /**
     * flushAutomatically writes pending entity changes before the delete, so rows still held in
     * the persistence context are in the database when the delete runs.
     */
    @Transactional
    @Modifying(flushAutomatically = true)
    @Query("delete from CalculoResultadoDeducao d where d.calculoResultado.id in "
            + "(select r.id from CalculoResultado r where r.calculoCadastro.calculo.id = :idCalculo)")
    void deleteDeducoesCalculo(@Param("idCalculo") Long idCalculo);

    @Transactional
    @Modifying(flushAutomatically = true)
    @Query("delete from CalculoLinha l where l.calculoResultado.id in "
            + "(select r.id from CalculoResultado r where r.calculoCadastro.calculo.id = :idCalculo)")
    void deleteLinhasCalculo(@Param("idCalculo") Long idCalculo);

    @Transactional
    @Modifying(flushAutomatically = true)
    @Query("delete from CalculoResultado r where r.calculoCadastro.id in "
            + "(select cc.id from CalculoCadastro cc where cc.calculo.id = :idCalculo)")
    void deleteResultadosCalculo(@Param("idCalculo") Long idCalculo);

    @Transactional
    @Modifying(flushAutomatically = true)
    @Query("delete from CalculoInconsistencia i where i.calculoCadastro.id in "
            + "(select cc.id from CalculoCadastro cc where cc.calculo.id = :idCalculo)")
    void deleteInconsistenciasCalculo(@Param("idCalculo") Long idCalculo);

    @Transactional
    @Modifying(flushAutomatically = true)
    @Query("delete from CalculoCadastro cc where cc.calculo.id = :idCalculo")
    void deleteCadastrosCalculo(@Param("idCalculo") Long idCalculo);

    /**
     * Removes the cadastros of the calculation with their results (and the results' deductions and
     * lines) and inconsistencies. Bulk
     * deletes skip the persistence context, so a Calculo already loaded keeps its old list.
     */
    @Transactional
    default void removeVinculoCalculoCadastro(Long idCalculo) {
        // Deductions and lines go first: their subqueries find results through CalculoCadastro, so
        // they must run while results and cadastros still exist.
        deleteDeducoesCalculo(idCalculo);
        deleteLinhasCalculo(idCalculo);
        // Results and inconsistencies refer to CalculoCadastro, which is removed last once nothing
        // selects it.
        deleteResultadosCalculo(idCalculo);
        deleteInconsistenciasCalculo(idCalculo);
        deleteCadastrosCalculo(idCalculo);
    }
}

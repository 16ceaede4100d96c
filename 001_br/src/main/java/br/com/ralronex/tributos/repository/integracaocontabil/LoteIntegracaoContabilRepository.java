/*
 * Spring Data repository for accounting integration batches. It finds one batch by payment batch
 * id, by entity, year, batch number and integration status, or by entity, year, bank account,
 * movement type and date. Each method returns a single entity: null when nothing matches, and an
 * exception from Spring Data when more than one row matches.
 */
package br.com.ralronex.tributos.repository.integracaocontabil;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.integracaocontabil.LoteIntegracaoContabil;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;
import br.com.ralronex.tributos.dto.integracaocontabil.SituacaoIntegracaoContabil;
import br.com.ralronex.tributos.dto.integracaocontabil.TipoMovimento;

import java.time.LocalDate;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface LoteIntegracaoContabilRepository extends CrudRepository<LoteIntegracaoContabil, Long> {

    LoteIntegracaoContabil findByPagamentoLoteId(PagamentoLoteId pagamentoLoteId);

    /**
     * Query derived from the method name; all four conditions are combined with and, in the order
     * of the parameters.
     */
    LoteIntegracaoContabil findByEntidadeAndExercicioAndPagamentoLoteIdLoteAndSituacaoIntegracaoContabil(Long entidade,
                                                                                                         Long exercicio,
                                                                                                         Long lote,
                                                                                                         SituacaoIntegracaoContabil situacaoIntegracaoContabil);

    /**
     * All five conditions must hold; the bank account is matched by its id through the
     * contaBancaria association, and dataLote must equal the given date exactly.
     */
    @Query(" select loteIntegracaoContabil from LoteIntegracaoContabil loteIntegracaoContabil where loteIntegracaoContabil.entidade = :entidade and " +
            "       loteIntegracaoContabil.exercicio = :exercicio and " +
            "       loteIntegracaoContabil.contaBancaria.id = :idContaBancaria and " +
            "       loteIntegracaoContabil.tipoLote = :tipoLote and " +
            "       loteIntegracaoContabil.dataLote = :dataLote")
    LoteIntegracaoContabil findLoteIntegracaoFinanceira(@Param("entidade") Long entidade, @Param("exercicio") Long exercicio,
                                                       @Param("idContaBancaria") Long idContaBancaria, @Param("tipoLote")TipoMovimento tipoLote,
                                                       @Param("dataLote") LocalDate dataLote);
}

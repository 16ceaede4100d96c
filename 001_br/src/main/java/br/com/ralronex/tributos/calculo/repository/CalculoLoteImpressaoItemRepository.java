/*
 * Reads the items of print lots, each tying a lot to one calculated cadastro with an order. Both
 * queries sort by item.ordem with item.id breaking ties, so lists stay stable when orders repeat;
 * the error lookup is a fixed-situation shortcut over findByLoteAndSituacaoCarne.
 */
package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressaoItem;
import br.com.ralronex.tributos.enums.SituacaoGeracaoCarne;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CalculoLoteImpressaoItemRepository extends CrudRepository<CalculoLoteImpressaoItem, Long> {

    /**
     * The calculated cadastros of the calculation that were put in some print lot, in item order.
     */
    @Query("select calculoCadastro from CalculoLoteImpressaoItem item "
            + "inner join item.calculoCadastro calculoCadastro "
            + "where calculoCadastro.calculo.id = :idCalculo "
            + "order by item.calculoLoteImpressao.id, item.ordem, item.id")
    List<CalculoCadastro> findAllCalculoCadastroInAnyLoteByCalculoId(@Param("idCalculo") Long idCalculo);

    /**
     * Items of one lot whose calculated cadastro has the given carnê situation; the inner join
     * skips items without a calculoCadastro.
     */
    @Query("select item from CalculoLoteImpressaoItem item "
            + "inner join item.calculoCadastro calculoCadastro "
            + "where item.calculoLoteImpressao.id = :idLote "
            + "and calculoCadastro.situacaoCarne = :situacao "
            + "order by item.ordem, item.id")
    List<CalculoLoteImpressaoItem> findByLoteAndSituacaoCarne(@Param("idLote") Long idLote,
                                                              @Param("situacao") SituacaoGeracaoCarne situacao);

    /**
     * Items of the print lot whose carnê generation ended in error.
     */
    default List<CalculoLoteImpressaoItem> findCalculoLoteImpressaoItemWithError(Long idLote) {
        // Fixes the situation to ERRO; other situations go through findByLoteAndSituacaoCarne
        // directly.
        return findByLoteAndSituacaoCarne(idLote, SituacaoGeracaoCarne.ERRO);
    }
}

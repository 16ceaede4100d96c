/*
 * Spring Data repository for LoteCdaItemDetalhe, the details attached to a CDA batch item. Its
 * queries select details by their batch item, by their tax installment (parcelaTributo), or by
 * both together with the batch's document.
 */
package br.com.ralronex.tributos.repository.documento.cda;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemDetalhe;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LoteCdaItemDetalheRepository extends CrudRepository<LoteCdaItemDetalhe, Long> {

    /**
     * Matches details of one batch item whose installment has a debitoParcela composite key equal
     * to the five given parts. Because of the inner join, details without a parcelaTributo never
     * match.
     */
    @Query(" Select lcid " +
            " from LoteCdaItemDetalhe lcid " +
            " inner join lcid.parcelaTributo pt " +
            " where lcid.loteItem.id = :idLoteItem and " +
            "   pt.debitoParcela.id.entidade = :entidade and " +
            "   pt.debitoParcela.id.exercicio = :exercicio and " +
            "   pt.debitoParcela.id.divida = :divida and " +
            "   pt.debitoParcela.id.subDivida = :subDivida and " +
            "   pt.debitoParcela.id.parcela = :parcela ")
    List<LoteCdaItemDetalhe> findAllByParcelaAndIdItem(
            @Param("idLoteItem") Long idLoteItem,
            @Param("entidade") Long entidade,
            @Param("exercicio") Long exercicio,
            @Param("divida") Long divida,
            @Param("subDivida") Long subDivida,
            @Param("parcela") Long parcela);

    /**
     * An unknown batch item id gives an empty list.
     */
    @Query("select lcid from LoteCdaItemDetalhe lcid join lcid.loteItem lcdai where lcdai.id = :idLoteCdaItem")
    List<LoteCdaItemDetalhe> findAllByLoteCdaItem(@Param("idLoteCdaItem") Long idLoteCdaItem);

    @Query("select lcid from LoteCdaItemDetalhe lcid " +
            "join lcid.parcelaTributo pt " +
            "join lcid.loteItem li " +
            "where pt.entidade = :entidade " +
            "and pt.exercicio = :exercicioDebito " +
            "and pt.tipoCadastro = :tipoCadastro " +
            "and pt.cadastroGeral = :cadastroGeral " +
            "and pt.divida = :divida " +
            "and pt.subDivida = :subDivida " +
            "and pt.parcela = :parcela " +
            "and pt.tributo = :tributo " +
            "and li.documento.id = :idDocumento")
    LoteCdaItemDetalhe findByDocumentoItemDividaAtiva(
            Long entidade,
            Long exercicioDebito,
            Long tipoCadastro,
            Long cadastroGeral,
            Long divida,
            Long subDivida,
            Long parcela,
            String tributo,
            Long idDocumento);
}

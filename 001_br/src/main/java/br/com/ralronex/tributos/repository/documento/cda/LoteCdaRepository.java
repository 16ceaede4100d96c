/*
 * Spring Data repository for CDA batches (LoteCda) with two read queries keyed by batch id. The
 * first builds a one-row summary through a LoteCdaResumoDTO constructor expression. The second is
 * native SQL that lists the installment-tax ids in the batch whose installment situation has tipo
 * 'B', or that already appear in an uncancelled document.
 */
package br.com.ralronex.tributos.repository.documento.cda;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.documento.cda.LoteCda;
import br.com.ralronex.tributos.dto.documento.cda.LoteCdaResumoDTO;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * LOTECDA Repository CRUD
 */
public interface LoteCdaRepository extends CrudRepository<LoteCda, Long> {

    /**
     * The left outer joins keep a batch that has no simulation job, no items or no details. In
     * that case totalCdas is 0 and valorTotal is null, because SUM over only null rows is null.
     * COUNT(DISTINCT) is needed because each item repeats once for every detail row. For each
     * detail the sum adds valor, valorJuros, valorMulta and valorCorrecao; if any one of these is
     * null, that row contributes nothing. The result is empty only when no batch has this id.
     */
    @Query("SELECT new br.com.ralronex.tributos.dto.documento.cda.LoteCdaResumoDTO(" +
            " TL.id, " +
            " TL.dataSimulacao, " +
            " TL.dataGeracao, " +
            " TL.usuario, " +
            " TL.usuarioGeracao, " +
            " TL.situacao, " +
            " TL.filtro, " +
            " TL.dataImpressao, " +
            " TL.idArquivoImpressao, " +
            " TL.usuarioImpressao, " +
            " COUNT(DISTINCT TLI.id) AS totalCdas, " +
            " SUM(TLID.valor + TLID.valorJuros + TLID.valorMulta + TLID.valorCorrecao) AS valorTotal," +
            " TJE.id AS idJobSimulacao," +
            " TJE.exitMessage AS mensagemErro)" +
            " FROM LoteCda TL " +
            " LEFT OUTER JOIN TL.batchJobExecutionSimulacao TJE" +
            " LEFT OUTER JOIN TL.itens TLI" +
            " LEFT OUTER JOIN TLI.itemDetalhes TLID" +
            " WHERE TL.id = :id" +
            " GROUP BY TL.id, TL.dataGeracao, TL.dataSimulacao, TL.usuario, TL.usuarioGeracao, TL.situacao, TL.filtro, TL.dataImpressao, TL.idArquivoImpressao, TL.usuarioImpressao, TJE.id")
    Optional<LoteCdaResumoDTO> getResumo(@Param("id") Long id);

    /**
     * Returns distinct IDDEBITOPARCELARECEITA values as BigDecimal. A detail qualifies when its
     * parcel's SITUACAODEBITO maps to a TIPO of 'B', or when a document with CANCELADO = 'N'
     * already holds a divida ativa item with the same entidade, exercicio, tipocadastro,
     * cadastrogeral, guiarecolhimento, subdivida, parcela and receita. In that subquery,
     * tdida.exerciciodebito is compared with the receita's exercicio. Inner joins drop details
     * whose receita, parcel or situation rows are missing.
     */
    @Query(value = "SELECT DISTINCT TLID.IDDEBITOPARCELARECEITA" +
            " FROM TRIBLOTECDA TL" +
            " INNER JOIN TRIBLOTECDAITEM TLI ON TL.ID = TLI.IDLOTECDA" +
            " INNER JOIN TRIBLOTECDAITEMDETALHE TLID ON TLI.ID = TLID.IDLOTECDAITEM" +
            " INNER JOIN TRIBDEBITOPARCELARECEITA TDPR ON TLID.IDDEBITOPARCELARECEITA = TDPR.IDDEBITOPARCELARECEITA" +
            " INNER JOIN TRIBDEBITOPARCELA TDP ON TDPR.ENTIDADE = TDP.ENTIDADE" +
            " AND TDPR.EXERCICIO = TDP.EXERCICIO " +
            " AND TDPR.TIPOCADASTRO = TDP.TIPOCADASTRO " +
            " AND TDPR.CADASTROGERAL = TDP.CADASTROGERAL " +
            " AND TDPR.GUIARECOLHIMENTO = TDP.GUIARECOLHIMENTO " +
            " AND TDPR.SUBDIVIDA = TDP.SUBDIVIDA" +
            " AND TDPR.PARCELA = TDP.PARCELA" +
            " INNER JOIN TRIBSITUACAOPARCELA TSP ON TDP.SITUACAODEBITO = TSP.SITUACAOPARCELA" +
            " INNER JOIN TRIBTIPOSITUACAOPARCELA TTSP ON TSP.TIPOSITUACAOPARCELA = TTSP.TIPOSITUACAOPARCELA" +
            " WHERE TL.ID = :id" +
            " AND (" +
            " TTSP.TIPO = 'B'" +
            "   or exists(" +
            "     select 1 from tribdocumentoitemdividaativa tdida" +
            "              inner join tribdocumento td" +
            "                on tdida.ENTIDADE = td.ENTIDADE" +
            "                     and tdida.EXERCICIO = td.EXERCICIO" +
            "                     and tdida.TIPODOCUMENTO = td.TIPODOCUMENTO" +
            "                     and tdida.DOCUMENTO = td.DOCUMENTO" +
            "                    where tdida.entidade = tdpr.entidade" +
            "                      and tdida.exerciciodebito = tdpr.exercicio" +
            "                      and tdida.tipocadastro = tdpr.tipocadastro" +
            "                      and tdida.cadastrogeral = tdpr.cadastrogeral" +
            "                      and tdida.guiarecolhimento = tdpr.guiarecolhimento" +
            "                      and tdida.subdivida = tdpr.subdivida" +
            "                      and tdida.parcela = tdpr.parcela" +
            "                      and tdida.receita = tdpr.receita" +
            "                      and td.CANCELADO  = 'N'" +
            "           )" +
            ")",
            nativeQuery = true)
    List<BigDecimal> findDebitoParcelaTributoInvalidoFromLoteCda(@Param("id") Long id);
}

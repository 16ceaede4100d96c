/*
 * Pages through one CDA lot, yielding one aggregated row per lot item for the CDA communiqué
 * processor. The JPQL joins each item to its lot, detail lines, cadastro and person. It keeps only
 * the lot named by idLoteSimulacao, and only when that lot is in CERTIDAO_GERADA, and the group by
 * sums the detail values per item. Rows come back 500 at a time in item id order.
 */
package br.com.ralronex.tributos.batch.comunicado.geracaocda;

import br.com.ralronex.tributos.domain.documento.cda.SituacaoLoteCda;
import br.com.ralronex.tributos.dto.ComunicadoLoteGeracaoCdaDTO;

import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JpaPagingItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class ComunicadoGeracaoCdaBatchReader extends JpaPagingItemReader<ComunicadoLoteGeracaoCdaDTO> {

    private static final String ID_LOTE_SIMULACAO = "idLoteSimulacao";

    public ComunicadoGeracaoCdaBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters, EntityManagerFactory entityManagerFactory) {
        // The job parameter must hold a Long; any other type fails this cast when the reader bean
        // is created.
        Long idLoteSimulacao = (Long) jobParameters.get(ID_LOTE_SIMULACAO);
        setPageSize(500);
        // The name prefixes the keys under which the reader saves its position in the execution
        // context.
        setName(ID_LOTE_SIMULACAO);
        setEntityManagerFactory(entityManagerFactory);
        // The order by tli.id gives each page a stable position, so consecutive pages neither
        // repeat nor skip items.
        setQueryString(
                " select new br.com.ralronex.tributos.dto.ComunicadoLoteGeracaoCdaDTO( "
                        + "  tli.id as idLoteItem, "
                        + "  lote.situacao as situacaoLote, "
                        + "  ps.id as idPessoa, "
                        + "  ps.nome as nomepessoa, "
                        + "  tcg.tipoCadastro, "
                        + "  tcg.cadastroGeral, "
                        + "  tcg.id, "
                        + "  SUM(tlid.valor) as valor, "
                        + "  SUM(tlid.valorJuros) as valorJuros, "
                        + "  SUM(tlid.valorMulta) as valorMulta, "
                        + "  SUM(tlid.valorCorrecao) as valorCorrecao)"
                        + " from LoteCdaItem tli "
                        + "  join tli.lote lote "
                        + "  join tli.itemDetalhes tlid "
                        + "  join tli.cadastroGeral tcg "
                        + "  join tcg.pessoa ps"
                        + " where lote.id = :idLoteSimulacao"
                        + " and lote.situacao = :situacaoLote"
                        + " group by tli.id, lote.situacao, tcg.tipoCadastro, tcg.cadastroGeral, tcg.id, ps.id, ps.nome"
                        + " order by tli.id"
        );
        // A lot in any other situation yields no rows at all.
        setParameterValues(
                Map.of(
                        ID_LOTE_SIMULACAO, idLoteSimulacao,
                        "situacaoLote", SituacaoLoteCda.CERTIDAO_GERADA
                )
        );
    }
}

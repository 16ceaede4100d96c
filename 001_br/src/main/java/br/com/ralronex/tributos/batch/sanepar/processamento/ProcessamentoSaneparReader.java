/*
 * Step-scoped JPA paging reader that loads the items of one Sanepar write-off, chosen by the
 * idBaixa job parameter, whose situation is one of six fixed states, ordered by line number, for
 * ProcessamentoSaneparProcessor and ProcessamentoSaneparWriter.
 */
package br.com.ralronex.tributos.batch.sanepar.processamento;

import br.com.ralronex.tributos.domain.sanepar.BaixaSaneparItem;

import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JpaPagingItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@StepScope
@Slf4j
public class ProcessamentoSaneparReader extends JpaPagingItemReader<BaixaSaneparItem> {

    public ProcessamentoSaneparReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                      EntityManagerFactory entityManagerFactory) {

        // The cast requires idBaixa to be passed as a Long job parameter; another type throws
        // ClassCastException while the bean is built.
        Long idBaixa = (Long) jobParameters.get("idBaixa");

        // Rows are fetched 500 per query; 1200 matching items are read as pages of 500, 500 and
        // 200.
        this.setPageSize(500);
        // The name prefixes the keys the reader stores in the step execution context for restart.
        this.setName("verificacaoSaneparId");
        this.setEntityManagerFactory(entityManagerFactory);
        this.setQueryString(getItensSql());
        this.setParameterValues(Collections.singletonMap("idBaixa", idBaixa));

    }

    private String getItensSql() {
        // Enum constants appear with fully qualified names, as JPQL requires for enum literals;
        // ORDER BY i.linha keeps items in a fixed order across the offset-based pages.
        return " SELECT i " +
                " FROM BaixaSaneparItem i " +
                " WHERE i.baixa.id = :idBaixa " +
                "  AND i.situacao IN ( br.com.ralronex.tributos.enums.sanepar.SituacaoItemSanepar.VALIDADO, " +
                        "                     br.com.ralronex.tributos.enums.sanepar.SituacaoItemSanepar.DEBITO_GERADO, " +
                        "                     br.com.ralronex.tributos.enums.sanepar.SituacaoItemSanepar.ERRO_GERACAO_DEBITO, " +
                        "                     br.com.ralronex.tributos.enums.sanepar.SituacaoItemSanepar.BOLETO_GERADO, " +
                        "                     br.com.ralronex.tributos.enums.sanepar.SituacaoItemSanepar.ERRO_GERACAO_BOLETO, " +
                        "                     br.com.ralronex.tributos.enums.sanepar.SituacaoItemSanepar.ERRO_GERACAO_PAGAMENTO ) " +
                "ORDER BY i.linha ";
    }
}

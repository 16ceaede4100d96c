package br.com.ralronex.tributos.batch.calculoloteimpressaogeracaocarne;

import br.com.ralronex.tributos.enums.SituacaoGeracaoCarne;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JpaCursorItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the ids of the print-lot items of the cálculo, in lot and item order. With
 * processarApenasCarneComErro "true" only the items whose carnê generation ended in error are
 * read. A cursor is used because generating a carnê changes the situation the query filters on.
 */
@Component
@StepScope
public class CalculoGeracaoCarneBatchReader extends JpaCursorItemReader<Long> {

    public CalculoGeracaoCarneBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                          EntityManagerFactory entityManagerFactory) {

        Long idCalculo = (Long) jobParameters.get("idCalculo");
        boolean apenasComErro = Boolean.parseBoolean((String) jobParameters.get("processarApenasCarneComErro"));

        Map<String, Object> parametros = new HashMap<>();
        parametros.put("idCalculo", idCalculo);
        if (apenasComErro) {
            parametros.put("situacao", SituacaoGeracaoCarne.ERRO);
        }

        this.setName("calculoLoteImpressaoItemId");
        this.setEntityManagerFactory(entityManagerFactory);
        this.setQueryString("select item.id from CalculoLoteImpressaoItem item "
                + "inner join item.calculoCadastro calculoCadastro "
                + "where calculoCadastro.calculo.id = :idCalculo "
                + (apenasComErro ? "and calculoCadastro.situacaoCarne = :situacao " : "")
                + "order by item.calculoLoteImpressao.id, item.ordem, item.id");
        this.setParameterValues(parametros);
    }
}

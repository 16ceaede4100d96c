/*
 * Streams, through a JPA cursor, the ids of the print-lot items of one cálculo whose cadastro has
 * a carnê number, ordered by lot, item ordem and id.
 */
package br.com.ralronex.tributos.batch.calculoalteracaovencimentoparcela;

import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JpaCursorItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the ids of the print-lot items of the cálculo whose cadastro has a carnê, in lot and item
 * order.
 */
@Component
@StepScope
public class CalculoAlteracaoVencimentoParcelaBatchReader extends JpaCursorItemReader<Long> {

    public CalculoAlteracaoVencimentoParcelaBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                                        EntityManagerFactory entityManagerFactory) {

        // Taken from the job parameters bound at step scope, so each run gets a reader built with
        // its own idCalculo.
        Long idCalculo = (Long) jobParameters.get("idCalculo");

        // The name prefixes the keys under which the reader saves its position in the execution
        // context.
        this.setName("calculoAlteracaoVencimentoItemId");
        this.setEntityManagerFactory(entityManagerFactory);
        this.setQueryString("select item.id from CalculoLoteImpressaoItem item "
                + "inner join item.calculoCadastro calculoCadastro "
                + "where calculoCadastro.calculo.id = :idCalculo "
                + "and calculoCadastro.numeroCarne is not null "
                + "order by item.calculoLoteImpressao.id, item.ordem, item.id");
        this.setParameterValues(Collections.singletonMap("idCalculo", idCalculo));
    }
}

package br.com.ralronex.tributos.batch.geracaodebitocalculo;

import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JpaCursorItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the ids of the consistent cadastros of the cálculo (no inconsistency) that have no débito
 * yet, so a run that failed midway continues with the remaining ones. A cursor is used because
 * generating a débito takes the cadastro out of the query's selection.
 */
@Component
@StepScope
public class GeracaoDebitoCalculoBatchReader extends JpaCursorItemReader<Long> {

    public GeracaoDebitoCalculoBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                           EntityManagerFactory entityManagerFactory) {

        Long idCalculo = (Long) jobParameters.get("idCalculo");

        this.setName("calculoCadastroConsistenteId");
        this.setEntityManagerFactory(entityManagerFactory);
        this.setQueryString("select calculoCadastro.id from CalculoCadastro calculoCadastro "
                + "where calculoCadastro.calculo.id = :idCalculo "
                + "and calculoCadastro.inconsistencias is empty "
                + "and calculoCadastro.debito is null "
                + "order by calculoCadastro.id");
        this.setParameterValues(Collections.singletonMap("idCalculo", idCalculo));
    }
}

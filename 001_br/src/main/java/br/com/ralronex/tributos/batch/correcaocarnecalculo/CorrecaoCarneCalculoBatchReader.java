package br.com.ralronex.tributos.batch.correcaocarnecalculo;

import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JpaPagingItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the ids of the cadastros of the cálculo that have a carnê. Replacing the cota única does
 * not change which cadastros have a carnê, so paging by id stays stable.
 */
@Component
@StepScope
public class CorrecaoCarneCalculoBatchReader extends JpaPagingItemReader<Long> {

    public CorrecaoCarneCalculoBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                           EntityManagerFactory entityManagerFactory) {

        Long idCalculo = (Long) jobParameters.get("idCalculo");

        this.setPageSize(10);
        this.setName("correcaoCarneCalculoCadastroId");
        this.setEntityManagerFactory(entityManagerFactory);
        this.setQueryString("select calculoCadastro.id from CalculoCadastro calculoCadastro "
                + "where calculoCadastro.calculo.id = :idCalculo "
                + "and calculoCadastro.numeroCarne is not null "
                + "order by calculoCadastro.id");
        this.setParameterValues(Collections.singletonMap("idCalculo", idCalculo));
    }
}

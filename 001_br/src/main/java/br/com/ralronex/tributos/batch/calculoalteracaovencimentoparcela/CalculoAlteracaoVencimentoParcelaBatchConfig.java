/*
 * Wires the job that moves the due dates of a cálculo's carnê parcelas. One step reads print-lot
 * item ids and passes them in chunks of 10 to the writer, which applies the new dates from the
 * parcelas parameter. No job listener is registered, so nothing links an entity to the execution
 * or notifies its start and end.
 */
package br.com.ralronex.tributos.batch.calculoalteracaovencimentoparcela;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.JobType;

import org.springframework.batch.core.ItemReadListener;
import org.springframework.batch.core.ItemWriteListener;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.job.DefaultJobParametersValidator;
import org.springframework.batch.core.launch.support.RunIdIncrementer;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Alteração do vencimento das parcelas dos carnês de um cálculo: started by
 * CalculoAlteracaoVencimentoParcelaJobStarter.
 */
@Configuration
public class CalculoAlteracaoVencimentoParcelaBatchConfig {

    @Qualifier("calculoAlteracaoVencimentoParcelaBatchJob")
    @Bean
    public Job calculoAlteracaoVencimentoParcelaBatchJob(
            JobBuilderFactory jobBuilderFactory,
            Step calculoAlteracaoVencimentoParcelaStep) {

        // Both keys are required: idCalculo feeds the reader's query and parcelas holds the JSON
        // the writer deserializes.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idCalculo", "parcelas"},
                new String[]{});

        return jobBuilderFactory
                .get(JobType.CALCULO_ALTERACAO_VENCIMENTO_PARCELA.getTipo())
                .validator(validator)
                .incrementer(new RunIdIncrementer())
                .start(calculoAlteracaoVencimentoParcelaStep)
                .build();
    }

    @Bean
    public Step calculoAlteracaoVencimentoParcelaStep(
            StepBuilderFactory stepBuilderFactory,
            CalculoAlteracaoVencimentoParcelaBatchReader reader,
            CalculoAlteracaoVencimentoParcelaBatchWriter writer) {

        // One listener logs failed reads and failed writes; with no processor in the step, it has
        // no process errors to report.
        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // Each chunk of 10 ids is written in one transaction. allowStartIfComplete lets the step
        // run again in a later execution even after it has completed.
        return stepBuilderFactory
                .get("calculoAlteracaoVencimentoParcelaStep")
                .<Long, Long>chunk(10)
                .reader(reader)
                .writer(writer)
                .listener((ItemReadListener<? super Long>) failureListener)
                .listener((ItemWriteListener<? super Long>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

/*
 * Wires the carnê correction job as a single chunk step. The step reads cadastro ids (Long), turns
 * each into a Bloqueto in the processor and hands those to the writer, ten at a time. The job
 * checks that idCalculo is present and has a RunIdIncrementer.
 */
package br.com.ralronex.tributos.batch.correcaocarnecalculo;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.JobType;

import org.springframework.batch.core.ItemProcessListener;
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
 * Correção da cota única dos carnês de um cálculo: started by CorrecaoCarneCalculoJobStarter.
 */
@Configuration
public class CorrecaoCarneCalculoBatchConfig {

    @Qualifier("correcaoCarneCalculoBatchJob")
    @Bean
    public Job correcaoCarneCalculoBatchJob(
            JobBuilderFactory jobBuilderFactory,
            Step correcaoCarneCalculoStep) {

        // idCalculo is required; with an empty optional list the validator accepts any extra keys
        // besides it.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idCalculo"},
                new String[]{});

        // The job name comes from JobType, so it matches what the job starter and job repository
        // use to find it.
        return jobBuilderFactory
                .get(JobType.CORRECAO_CARNE_CALCULO.getTipo())
                .validator(validator)
                .incrementer(new RunIdIncrementer())
                .start(correcaoCarneCalculoStep)
                .build();
    }

    /**
     * Chunk size 10 equals the reader's page size of 10, so each chunk commit consumes one page of
     * ids.
     */
    @Bean
    public Step correcaoCarneCalculoStep(
            StepBuilderFactory stepBuilderFactory,
            CorrecaoCarneCalculoBatchReader reader,
            CorrecaoCarneCalculoBatchProcessor processor,
            CorrecaoCarneCalculoBatchWriter writer) {

        // One listener instance serves read, process and write; each cast picks the matching
        // overload of listener(), since the object implements all three interfaces.
        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        return stepBuilderFactory
                .get("correcaoCarneCalculoStep")
                .<Long, Bloqueto>chunk(10)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super Long>) failureListener)
                .listener((ItemProcessListener<? super Long, ? super Bloqueto>) failureListener)
                .listener((ItemWriteListener<? super Bloqueto>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

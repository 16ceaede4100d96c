/*
 * Defines the batch débito consulta. The job checks its parameters and reports through
 * ConsultaDebitoJobListener. Its one step reads débito ids as Long, the processor turns each id
 * into a list of ConsultaDebitoItem, and the writer receives those lists. Because the output items
 * are lists, one chunk of ten ids can produce many rows.
 */
package br.com.ralronex.tributos.batch.consultadebito;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.ConsultaDebitoItem;
import br.com.ralronex.tributos.domain.JobType;

import java.util.List;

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
 * Consulta de débitos em lote: started by ConsultaDebitoJobStarter.
 */
@Configuration
public class ConsultaDebitoBatchConfig {

    /**
     * The qualifier lets the starter inject this job by name among the other Job beans.
     */
    @Qualifier("consultaDebitoBatchJob")
    @Bean
    public Job consultaDebitoBatchJob(
            JobBuilderFactory jobBuilderFactory,
            ConsultaDebitoJobListener listener,
            Step consultaDebitoStep) {

        // filtro and entidade must be supplied; other keys, including the run id, are allowed
        // because no optional keys are listed.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"filtro", "entidade"},
                new String[]{});

        // With RunIdIncrementer, a launcher can run the same filtro again as a new job instance.
        return jobBuilderFactory
                .get(JobType.CONSULTA_DEBITO.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(consultaDebitoStep)
                .build();
    }

    /**
     * The chunk matches the reader's page of ten débitos.
     */
    @Bean
    public Step consultaDebitoStep(
            StepBuilderFactory stepBuilderFactory,
            ConsultaDebitoBatchReader reader,
            ConsultaDebitoBatchProcessor processor,
            ConsultaDebitoBatchWriter writer) {

        // One listener instance is registered for reads, processing and writes; each cast picks
        // the overload for one role.
        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // The output type is a list per débito, so each write call receives up to ten lists.
        // allowStartIfComplete lets a relaunch run the step again after a completed execution.
        return stepBuilderFactory
                .get("consultaDebitoStep")
                .<Long, List<ConsultaDebitoItem>>chunk(10)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super Long>) failureListener)
                .listener((ItemProcessListener<? super Long, ? super List<ConsultaDebitoItem>>) failureListener)
                .listener((ItemWriteListener<? super List<ConsultaDebitoItem>>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

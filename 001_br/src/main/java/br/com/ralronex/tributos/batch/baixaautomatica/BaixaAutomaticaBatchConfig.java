/*
 * Wires the baixa automática job. PagamentoLoteJobListener links the lote to the execution, then
 * one step reads the ids of the sequences that may be paid and hands them to the writer one at a
 * time. DefaultItemFailureListener logs read and write failures.
 */
package br.com.ralronex.tributos.batch.baixaautomatica;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;

import org.springframework.batch.core.ItemReadListener;
import org.springframework.batch.core.ItemWriteListener;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.job.DefaultJobParametersValidator;
import org.springframework.batch.core.launch.support.RunIdIncrementer;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Baixa automática de um lote de pagamento: started by BaixaAutomaticaJobStarter. Each sequence of
 * the lote that allows a baixa is paid through ProcessaPagamentoLoteService.baixarSequencia, one
 * sequence per chunk, so each payment and its follow-ups commit on their own.
 */
@Configuration
public class BaixaAutomaticaBatchConfig {

    @Qualifier("baixaAutomaticaBatchJob")
    @Bean
    public Job baixaAutomaticaBatchJob(
            JobBuilderFactory jobBuilderFactory,
            PagamentoLoteJobListener listener,
            Step baixaAutomaticaStep) {

        // All five keys must be present. No key is listed as optional, so extra keys, such as the
        // run.id added by the incrementer, are still accepted.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"entidade", "exercicio", "lote", "usuario", "data"},
                new String[]{});

        return jobBuilderFactory
                .get(JobType.BAIXA_AUTOMATICA.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(baixaAutomaticaStep)
                .build();
    }

    @Bean
    public Step baixaAutomaticaStep(
            StepBuilderFactory stepBuilderFactory,
            BaixaAutomaticaBatchReader reader,
            BaixaAutomaticaBatchWriter writer) {

        // Registered only for the read and write roles; the step has no processor, so there are no
        // process callbacks to log.
        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // The resourceless transaction manager gives the chunk no database transaction, so what
        // baixarSequencia writes is committed by its own calls. chunk(1) passes one sequence to
        // each write. The item type stays the same in and out because nothing transforms it
        // between reader and writer.
        return stepBuilderFactory
                .get("baixaAutomaticaStep")
                .transactionManager(new ResourcelessTransactionManager())
                .<BaixaAutomaticaDetalheId, BaixaAutomaticaDetalheId>chunk(1)
                .reader(reader)
                .writer(writer)
                .listener((ItemReadListener<? super BaixaAutomaticaDetalheId>) failureListener)
                .listener((ItemWriteListener<? super BaixaAutomaticaDetalheId>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

/*
 * Configures the job that processes the items of one Sanepar baixa file. A single step reads
 * BaixaSaneparItem objects, lets the processor work on each one, and passes the same type to the
 * writer. Each 500-item chunk commits in one transaction. The step's reader, processor and writer
 * are injected as beans, so their own scope and state decide what one run shares.
 */
package br.com.ralronex.tributos.batch.sanepar.processamento;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.sanepar.BaixaSaneparItem;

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
 * Processamento dos itens de um arquivo de baixa Sanepar ("idBaixa"): débito, boleto and pagamento
 * of each validated item.
 */
@Configuration
public class ProcessamentoSaneparBatchConfig {

    /**
     * Qualified by name, because the context holds several Job beans.
     */
    @Qualifier("processamentoSaneparBatchJob")
    @Bean
    public Job processamentoSaneparBatchJob(
            JobBuilderFactory jobBuilderFactory,
            Step processamentoSaneparStep) {

        // idBaixa is the only required key, and a launch without it is rejected. An empty optional
        // list means any additional key, such as run.id, is still accepted.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idBaixa"},
                new String[]{});

        // Named after JobType.PROCESSAMENTO_ARQUIVO_BAIXA_SANEPAR. The RunIdIncrementer lets the
        // same baixa be processed by a new job instance.
        return jobBuilderFactory
                .get(JobType.PROCESSAMENTO_ARQUIVO_BAIXA_SANEPAR.getTipo())
                .validator(validator)
                .incrementer(new RunIdIncrementer())
                .start(processamentoSaneparStep)
                .build();
    }

    /**
     * The chunk matches the reader's page of 500 items.
     */
    @Bean
    public Step processamentoSaneparStep(
            StepBuilderFactory stepBuilderFactory,
            ProcessamentoSaneparReader reader,
            ProcessamentoSaneparProcessor processor,
            ProcessamentoSaneparWriter writer) {

        // Shared by the three listener registrations below.
        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // The input and output types are both BaixaSaneparItem, so the processor returns the item
        // it was given, or another item of that type. The casts pick the typed listener overloads.
        // allowStartIfComplete reruns the step on restart even after it completed.
        return stepBuilderFactory
                .get("processamentoSaneparStep")
                .<BaixaSaneparItem, BaixaSaneparItem>chunk(500)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super BaixaSaneparItem>) failureListener)
                .listener((ItemProcessListener<? super BaixaSaneparItem, ? super BaixaSaneparItem>) failureListener)
                .listener((ItemWriteListener<? super BaixaSaneparItem>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

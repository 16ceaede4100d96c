/*
 * Wires the débito generation job as a single chunk step. The step reads CalculoCadastro ids
 * (Long), the processor turns each into a CalculoCadastro and the writer receives those ten at a
 * time. The job requires idCalculo and entidade, runs GeracaoDebitoCalculoJobListener around the
 * execution and has a RunIdIncrementer.
 */
package br.com.ralronex.tributos.batch.geracaodebitocalculo;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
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
 * Geração dos débitos dos cadastros consistentes de um cálculo: started by
 * GeracaoDebitoCalculoJobStarter.
 */
@Configuration
public class GeracaoDebitoCalculoBatchConfig {

    @Qualifier("geracaoDebitoCalculoBatchJob")
    @Bean
    public Job geracaoDebitoCalculoBatchJob(
            JobBuilderFactory jobBuilderFactory,
            GeracaoDebitoCalculoJobListener listener,
            Step geracaoDebitoCalculoStep) {

        // Both keys are required; with an empty optional list any extra key is accepted.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idCalculo", "entidade"},
                new String[]{});

        // The job name comes from JobType, which is how the starter and job repository identify
        // it.
        return jobBuilderFactory
                .get(JobType.GERACAO_DEBITO_CALCULO.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(geracaoDebitoCalculoStep)
                .build();
    }

    /**
     * allowStartIfComplete lets the step run again in a restarted execution even after it
     * completed, and the reader then only picks up cadastros still without a débito.
     */
    @Bean
    public Step geracaoDebitoCalculoStep(
            StepBuilderFactory stepBuilderFactory,
            GeracaoDebitoCalculoBatchReader reader,
            GeracaoDebitoCalculoBatchProcessor processor,
            GeracaoDebitoCalculoBatchWriter writer) {

        // One listener instance is registered for read, process and write; each cast picks the
        // listener() overload for one interface.
        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        return stepBuilderFactory
                .get("geracaoDebitoCalculoStep")
                .<Long, CalculoCadastro>chunk(10)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super Long>) failureListener)
                .listener((ItemProcessListener<? super Long, ? super CalculoCadastro>) failureListener)
                .listener((ItemWriteListener<? super CalculoCadastro>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

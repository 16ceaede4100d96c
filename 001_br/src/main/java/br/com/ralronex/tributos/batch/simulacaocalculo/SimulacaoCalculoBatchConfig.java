/*
 * Configures the job that simulates one cálculo. The job listener runs around the whole job, and
 * the step reads cadastro geral ids, calculates each one, and saves the results in chunks of 10.
 * idCalculo and filtro must both be given. The step repeats on restart even if it had completed.
 */
package br.com.ralronex.tributos.batch.simulacaocalculo;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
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
 * Simulação de um cálculo: started by SimulacaoCalculoJobStarter.
 */
@Configuration
public class SimulacaoCalculoBatchConfig {

    /**
     * Qualified by name among the application's Job beans.
     */
    @Qualifier("simulacaoCalculoBatchJob")
    @Bean
    public Job simulacaoCalculoBatchJob(
            JobBuilderFactory jobBuilderFactory,
            SimulacaoCalculoJobListener listener,
            Step simulacaoCalculoStep) {

        // The reader builds its SQL from filtro, and the processor loads the cálculo from
        // idCalculo. A launch missing either key is rejected. Extra keys are allowed because no
        // optional keys are listed.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idCalculo", "filtro"},
                new String[]{});

        // The listener is registered on the job, so its callbacks wrap the step. This is how the
        // execution context the processor reads in beforeStep is filled.
        return jobBuilderFactory
                .get(JobType.SIMULACAO_CALCULO.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(simulacaoCalculoStep)
                .build();
    }

    @Bean
    public Step simulacaoCalculoStep(
            StepBuilderFactory stepBuilderFactory,
            SimulacaoCalculoBatchReader reader,
            SimulacaoCalculoBatchProcessor processor,
            SimulacaoCalculoBatchWriter writer) {

        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // Each processed item is the list of CalculoCadastro for one cadastro geral. Ten cadastros
        // are calculated and then saved in one transaction.
        return stepBuilderFactory
                .get("simulacaoCalculoStep")
                .<Long, List<CalculoCadastro>>chunk(10)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super Long>) failureListener)
                .listener((ItemProcessListener<? super Long, ? super List<CalculoCadastro>>) failureListener)
                .listener((ItemWriteListener<? super List<CalculoCadastro>>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

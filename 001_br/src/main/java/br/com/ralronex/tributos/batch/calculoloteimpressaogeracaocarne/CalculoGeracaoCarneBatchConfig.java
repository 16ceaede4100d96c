/*
 * Builds the carnê generation job from one step that reads print-lot item ids, turns each into a
 * CalculoLoteImpressaoItemDTO and writes them in chunks of ten. CalculoGeracaoCarneJobListener
 * wraps that step: it runs before the first read and after the last chunk. The reader, processor
 * and writer are separate beans joined only by the item types declared on the chunk.
 */
package br.com.ralronex.tributos.batch.calculoloteimpressaogeracaocarne;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.calculo.dto.CalculoLoteImpressaoItemDTO;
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
 * Geração dos carnês dos lotes de impressão de um cálculo: started by CalculoGeracaoCarneJobStarter.
 */
@Configuration
public class CalculoGeracaoCarneBatchConfig {

    @Qualifier("calculoGeracaoCarneBatchJob")
    @Bean
    public Job calculoGeracaoCarneBatchJob(
            JobBuilderFactory jobBuilderFactory,
            CalculoGeracaoCarneJobListener listener,
            Step calculoGeracaoCarneStep) {

        // A launch that lacks idCalculo or processarApenasCarneComErro is refused before the
        // listener or step runs. The empty optional list leaves other keys unchecked, such as the
        // run.id that the incrementer adds.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idCalculo", "processarApenasCarneComErro"},
                new String[]{});

        // When the launch takes the next parameters from the RunIdIncrementer, run.id goes up each
        // time, so asking again for the same idCalculo gives a new job instance instead of meeting
        // the instance that already completed.
        return jobBuilderFactory
                .get(JobType.CALCULO_GERACAO_CARNE.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(calculoGeracaoCarneStep)
                .build();
    }

    /**
     * Ten items per chunk means ten carnês per transaction: when the writer's flush fails, the
     * rollback covers those ten together.
     */
    @Bean
    public Step calculoGeracaoCarneStep(
            StepBuilderFactory stepBuilderFactory,
            CalculoGeracaoCarneBatchReader reader,
            CalculoGeracaoCarneBatchProcessor processor,
            CalculoGeracaoCarneBatchWriter writer) {

        // A single listener object handles read, process and write failures. The casts select the
        // typed listener overloads, so the same instance is registered for each of the three
        // roles.
        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // allowStartIfComplete lets the step run again within an instance where it had already
        // completed, rather than being skipped.
        return stepBuilderFactory
                .get("calculoGeracaoCarneStep")
                .<Long, CalculoLoteImpressaoItemDTO>chunk(10)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super Long>) failureListener)
                .listener((ItemProcessListener<? super Long, ? super CalculoLoteImpressaoItemDTO>) failureListener)
                .listener((ItemWriteListener<? super CalculoLoteImpressaoItemDTO>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

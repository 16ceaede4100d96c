/*
 * Builds the protesto generation job. A single step pages through the lote's CDA items, turns each
 * into a Protesto (a null result drops the item) and hands chunks of up to 100 to the writer,
 * which numbers and saves them. GeracaoProtestoLoteCdaJobListener sets the lote's situação before
 * the step and after it.
 */
package br.com.ralronex.tributos.batch.cda.protesto;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.dto.LoteCdaItemDTO;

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
 * Geração dos protestos das CDAs de um lote: started by GeracaoProtestoLoteCdaJobStarter. The
 * protestos are tied to the execution (idjobgeracao), which is how the lotes de protesto are
 * listed (JobLoteProtestoRepository).
 */
@Configuration
public class GeracaoProtestoLoteCdaBatchConfig {

    @Qualifier("geracaoProtestoLoteCdaBatchJob")
    @Bean
    public Job geracaoProtestoLoteCdaBatchJob(
            JobBuilderFactory jobBuilderFactory,
            GeracaoProtestoLoteCdaJobListener listener,
            Step geracaoProtestoLoteCdaStep) {

        // idLote, entidade and data must all be present. The reader only uses idLote, but a launch
        // without the other two is refused. The empty optional list leaves extra keys, such as
        // run.id, unchecked.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idLote", "entidade", "data"},
                new String[]{});

        // When the launch takes the next parameters from the RunIdIncrementer, run.id goes up, so
        // the same lote can be protested again as a new job instance.
        return jobBuilderFactory
                .get(JobType.GERACAO_PROTESTO_LOTE_CDA.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(geracaoProtestoLoteCdaStep)
                .build();
    }

    @Bean
    public Step geracaoProtestoLoteCdaStep(
            StepBuilderFactory stepBuilderFactory,
            GeracaoProtestoLoteCdaBatchReader reader,
            GeracaoProtestoLoteCdaBatchProcessor processor,
            GeracaoProtestoLoteCdaBatchWriter writer) {

        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // The chunk of 100 matches the reader's page size of 100, so each chunk's transaction
        // normally covers one page of reads. Items the processor drops make the written list
        // shorter, not the chunk. allowStartIfComplete lets the step run again within an instance
        // where it had already completed.
        return stepBuilderFactory
                .get("geracaoProtestoLoteCdaStep")
                .<LoteCdaItemDTO, Protesto>chunk(100)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super LoteCdaItemDTO>) failureListener)
                .listener((ItemProcessListener<? super LoteCdaItemDTO, ? super Protesto>) failureListener)
                .listener((ItemWriteListener<? super Protesto>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

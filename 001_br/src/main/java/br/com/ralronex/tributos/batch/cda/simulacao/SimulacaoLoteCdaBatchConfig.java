/*
 * Builds the lote de CDA simulation job with a single step. The reader supplies
 * DebitoGeracaoCdaDTO débitos, the processor turns each into a LoteCdaItem, and the writer saves
 * them in chunks of up to 100. SimulacaoLoteCdaJobListener is attached to the job around that
 * step.
 */
package br.com.ralronex.tributos.batch.cda.simulacao;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItem;
import br.com.ralronex.tributos.dto.documento.cda.DebitoGeracaoCdaDTO;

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
 * Simulação de um lote de CDA: started by SimulacaoLoteCdaJobStarter.
 */
@Configuration
public class SimulacaoLoteCdaBatchConfig {

    @Qualifier("simulacaoLoteCdaBatchJob")
    @Bean
    public Job simulacaoLoteCdaBatchJob(
            JobBuilderFactory jobBuilderFactory,
            SimulacaoLoteCdaJobListener listener,
            Step simulacaoLoteCdaStep) {

        // idLote, entidade, geracaoLoteCdaDto and data must all be present. The reader only uses
        // idLote and entidade, but a launch lacking either of the other two is still refused. The
        // empty optional list leaves extra keys unchecked.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idLote", "entidade", "geracaoLoteCdaDto", "data"},
                new String[]{});

        // When the launch takes the next parameters from the RunIdIncrementer, run.id goes up, so
        // the same lote can be simulated again as a new job instance.
        return jobBuilderFactory
                .get(JobType.SIMULACAO_LOTE_CDA.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(simulacaoLoteCdaStep)
                .build();
    }

    @Bean
    public Step simulacaoLoteCdaStep(
            StepBuilderFactory stepBuilderFactory,
            SimulacaoLoteCdaBatchReader reader,
            SimulacaoLoteCdaBatchProcessor processor,
            SimulacaoLoteCdaBatchWriter writer) {

        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // The reader already holds every débito in memory, so the chunk size of 100 limits only
        // how much goes into each transaction and each saveAll. allowStartIfComplete lets the step
        // run again within an instance where it had already completed.
        return stepBuilderFactory
                .get("simulacaoLoteCdaStep")
                .<DebitoGeracaoCdaDTO, LoteCdaItem>chunk(100)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super DebitoGeracaoCdaDTO>) failureListener)
                .listener((ItemProcessListener<? super DebitoGeracaoCdaDTO, ? super LoteCdaItem>) failureListener)
                .listener((ItemWriteListener<? super LoteCdaItem>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

/*
 * Wires a one-step job that sends the petições of a lote. The reader, processor and writer are
 * step-scoped, so each step execution builds them from that run's job parameters. Petição ids flow
 * from the reader, through the processor's filter, to the writer's send. The job's parameters are
 * checked before the step starts.
 */
package br.com.ralronex.tributos.batch.peticao;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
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
 * Envio das petições de um lote à Procuradoria: started by EnvioLotePeticaoProcuradoriaStarter.
 * Each petição goes through EnviarPeticaoService.agruparArquivoPeticaoLoteCda, one per chunk, so
 * the "enviado" flag of a petição already accepted by the Procuradoria is committed even if a
 * later one fails.
 */
@Configuration
public class EnvioLotePeticaoProcuradoriaBatchConfig {

    /**
     * Qualified by name so that code injecting a Job can pick this one among the application's
     * several Job beans.
     */
    @Qualifier("enviaLotePeticaoProcuradoriaBatchJob")
    @Bean
    public Job enviaLotePeticaoProcuradoriaBatchJob(
            JobBuilderFactory jobBuilderFactory,
            Step enviaLotePeticaoProcuradoriaStep) {

        // idLote, entidade and data must all be present, or the launch fails with
        // JobParametersInvalidException. The empty optional list adds no limit, so extra keys such
        // as run.id are accepted.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idLote", "entidade", "data"},
                new String[]{});

        // The job's name is the tipo of its JobType constant. RunIdIncrementer lets a launcher
        // that asks for the next parameters start a fresh instance with the same lote.
        return jobBuilderFactory
                .get(JobType.ENVIA_LOTE_PETICAO_PROCURADORIA.getTipo())
                .validator(validator)
                .incrementer(new RunIdIncrementer())
                .start(enviaLotePeticaoProcuradoriaStep)
                .build();
    }

    @Bean
    public Step enviaLotePeticaoProcuradoriaStep(
            StepBuilderFactory stepBuilderFactory,
            EnvioLotePeticaoProcuradoriaBatchReader reader,
            EnvioLotePeticaoProcuradoriaBatchProcessor processor,
            EnvioLotePeticaoProcuradoriaBatchWriter writer) {

        // One object serves as the read, process and write listener of this step.
        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // With a chunk size of one, each petição's read, filter and send share one transaction and
        // commit alone. The casts choose which listener overload registers the same object each
        // time. allowStartIfComplete makes a restart run the step again even after it completed.
        return stepBuilderFactory
                .get("enviaLotePeticaoProcuradoriaStep")
                .<Long, Long>chunk(1)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super Long>) failureListener)
                .listener((ItemProcessListener<? super Long, ? super Long>) failureListener)
                .listener((ItemWriteListener<? super Long>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

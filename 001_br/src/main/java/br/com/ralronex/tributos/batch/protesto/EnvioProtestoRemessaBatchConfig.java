/*
 * Configures the job that fills a protesto remessa. Protesto ids come from a job parameter. The
 * processor turns each id into a remessa item, and the writer receives the items 100 at a time.
 * Both parameters must be supplied before the step starts, and the step runs again on restart even
 * when it had completed.
 */
package br.com.ralronex.tributos.batch.protesto;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessaItem;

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
 * Envio de uma remessa de protesto ao CRA: started by EnvioProtestoRemessaJobStarter. The writer
 * sends the remessa after the step's last chunk (its @AfterStep).
 */
@Configuration
public class EnvioProtestoRemessaBatchConfig {

    /**
     * Named so that injection points can tell this Job apart from the other Job beans.
     */
    @Qualifier("envioProtestoRemessaBatchJob")
    @Bean
    public Job envioProtestoRemessaBatchJob(
            JobBuilderFactory jobBuilderFactory,
            Step envioProtestoRemessaStep) {

        // Both keys are required, and a launch without one fails before any item is read. With no
        // optional keys listed, extra keys such as the incrementer's run.id are allowed.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idProtestoRemessa", "idsProtesto"},
                new String[]{});

        // The job's name comes from JobType.ENVIO_PROTESTO_REMESSA. The incrementer lets a
        // launcher start a new instance for the same remessa.
        return jobBuilderFactory
                .get(JobType.ENVIO_PROTESTO_REMESSA.getTipo())
                .validator(validator)
                .incrementer(new RunIdIncrementer())
                .start(envioProtestoRemessaStep)
                .build();
    }

    @Bean
    public Step envioProtestoRemessaStep(
            StepBuilderFactory stepBuilderFactory,
            EnvioProtestoRemessaBatchReader reader,
            EnvioProtestoRemessaBatchProcessor processor,
            EnvioProtestoRemessaBatchWriter writer) {

        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // Up to 100 protestos are read and processed, then written together in one transaction.
        // The casts choose the listener overload, so the one failure listener covers all three
        // phases.
        return stepBuilderFactory
                .get("envioProtestoRemessaStep")
                .<Long, ProtestoRemessaItem>chunk(100)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super Long>) failureListener)
                .listener((ItemProcessListener<? super Long, ? super ProtestoRemessaItem>) failureListener)
                .listener((ItemWriteListener<? super ProtestoRemessaItem>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

/*
 * Wires the manual communiqué job: a single chunked step that reads debt-query rows, turns each
 * into a ComunicadoCadastro and writes them. The job is registered under the
 * COMUNICADO_GERACAO_MANUAL type name, validates its parameters before running and reports to
 * ComunicadoManualJobListener.
 */
package br.com.ralronex.tributos.batch.comunicado.manual;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.dto.ComunicadoDebitoConsultaDTO;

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

@Configuration
public class ComunicadoManualBatchConfig {

    @Qualifier(value = "comunicadoManualBatchJob")
    @Bean
    public Job comunicadoManualBatchJob(
            JobBuilderFactory jobBuilderFactory,
            ComunicadoManualJobListener listener,
            Step comunicadoManualStep
    ) {

        // A launch missing any of entidade, exercicioComunicado, idComunicado, tipoComunicado or
        // filtroUtilizado is rejected before the step starts; the reader and processor depend on
        // these keys.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"entidade",
                        "exercicioComunicado",
                        "idComunicado",
                        "tipoComunicado",
                        "filtroUtilizado"},
                new String[]{});

        // RunIdIncrementer adds a new run id on each launch made through the incrementer, so
        // repeating the same parameters starts a new job instance instead of being refused as
        // already complete.
        return jobBuilderFactory
                .get(JobType.COMUNICADO_GERACAO_MANUAL.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(comunicadoManualStep)
                .build();
    }

    @Bean
    public Step comunicadoManualStep(
            StepBuilderFactory stepBuilderFactory,
            ComunicadoManualBatchReader reader,
            ComunicadoManualBatchProcessor processor,
            ComunicadoManualBatchWriter writer
    ) {
        // One instance serves as read, process and write listener; each cast selects the matching
        // listener overload on the step builder.
        DefaultItemFailureListener failureListender = new DefaultItemFailureListener();

        // With chunk(1000), up to 1000 items are read and processed before the writer receives
        // them in one transaction; allowStartIfComplete lets the step run again on a restart even
        // after it completed.
        return stepBuilderFactory
                .get("comunicadoManualStep")
                .<ComunicadoDebitoConsultaDTO, ComunicadoCadastro>chunk(1000)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super ComunicadoDebitoConsultaDTO>) failureListender)
                .listener((ItemProcessListener<? super ComunicadoDebitoConsultaDTO, ? super ComunicadoCadastro>) failureListender)
                .listener((ItemWriteListener<? super ComunicadoCadastro>) failureListender)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

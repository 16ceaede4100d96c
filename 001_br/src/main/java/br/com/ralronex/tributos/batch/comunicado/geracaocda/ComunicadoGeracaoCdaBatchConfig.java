/*
 * Wires the job that turns a lote de CDA into comunicado cadastros: parameter validation, the
 * shared generation job listener and one chunked step. The step reads ComunicadoLoteGeracaoCdaDTO
 * items, and the processor turns each into a ComunicadoCadastro. A writer bean created per step
 * run stores each chunk, and a single failure listener watches the read, process and write phases.
 */
package br.com.ralronex.tributos.batch.comunicado.geracaocda;

import br.com.ralronex.tributos.batch.ComunicadoGeracaoBatchWriter;
import br.com.ralronex.tributos.batch.ComunicadoGeracaoJobListener;
import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.dto.ComunicadoLoteGeracaoCdaDTO;
import br.com.ralronex.tributos.repository.ComunicadoCadastroRepository;

import javax.persistence.EntityManager;

import org.springframework.batch.core.ItemProcessListener;
import org.springframework.batch.core.ItemReadListener;
import org.springframework.batch.core.ItemWriteListener;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.DefaultJobParametersValidator;
import org.springframework.batch.core.launch.support.RunIdIncrementer;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Comunicado a partir de um lote de CDA: started by ComunicadoGeracaoCdaJobStarter.
 */
@Configuration
public class ComunicadoGeracaoCdaBatchConfig {

    /**
     * The qualifier lets callers pick this job by name among the several Job beans these
     * configurations declare.
     */
    @Qualifier(value = "comunicadoGeracaoCdaBatchJob")
    @Bean
    public Job comunicadoGeracaoCdaBatchJob(
            JobBuilderFactory jobBuilderFactory,
            ComunicadoGeracaoJobListener listener,
            Step comunicadoGeracaoCdaStep
    ) {

        // A launch missing any of these four keys is rejected before the job starts. Because the
        // optional list is empty, extra keys, such as the run id the incrementer adds, are still
        // accepted.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idLoteSimulacao",
                        "entidade",
                        "exercicioComunicado",
                        "idComunicado"},
                new String[]{});

        // The job name comes from JobType. A launcher that applies RunIdIncrementer gets fresh
        // parameters, so the same lote can be processed again as a new job instance.
        return jobBuilderFactory
                .get(JobType.COMUNICADO_GERACAO_CDA.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(comunicadoGeracaoCdaStep)
                .build();
    }

    /**
     * Step-scoped so each run keeps its own step execution for the progress log.
     */
    @Bean
    @StepScope
    public ComunicadoGeracaoBatchWriter comunicadoGeracaoCdaWriter(
            EntityManager entityManager,
            ComunicadoCadastroRepository comunicadoCadastroRepository
    ) {
        // Each call creates a new writer instance, so one step run never shares it with another.
        return new ComunicadoGeracaoBatchWriter(entityManager, comunicadoCadastroRepository);
    }

    /**
     * The writer is injected by qualifier rather than by type, because several configurations
     * declare ComunicadoGeracaoBatchWriter beans.
     */
    @Bean
    public Step comunicadoGeracaoCdaStep(
            StepBuilderFactory stepBuilderFactory,
            ComunicadoGeracaoCdaBatchReader reader,
            ComunicadoGeracaoCdaBatchProcessor processor,
            @Qualifier("comunicadoGeracaoCdaWriter") ComunicadoGeracaoBatchWriter writer
    ) {
        // One listener instance serves reads, processing and writes. Each cast selects the typed
        // listener overload for one role, since the class fits several of them.
        DefaultItemFailureListener failureListender = new DefaultItemFailureListener();

        // Each chunk reads and processes 500 DTOs before the writer gets them, and they are
        // committed together. allowStartIfComplete makes a relaunch run the step again even when
        // an earlier execution of the same job instance completed it.
        return stepBuilderFactory
                .get("comunicadoGeracaoCdaStep")
                .<ComunicadoLoteGeracaoCdaDTO, ComunicadoCadastro>chunk(500)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super ComunicadoLoteGeracaoCdaDTO>) failureListender)
                .listener((ItemProcessListener<? super ComunicadoLoteGeracaoCdaDTO, ? super ComunicadoCadastro>) failureListender)
                .listener((ItemWriteListener<? super ComunicadoCadastro>) failureListender)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

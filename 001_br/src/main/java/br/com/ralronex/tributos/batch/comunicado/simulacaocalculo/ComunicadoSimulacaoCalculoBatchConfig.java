/*
 * Defines the job that builds comunicado cadastros from a simulação de cálculo: parameter
 * validation, the shared generation job listener and one chunked step. Each
 * ComunicadoSimulacaoCalculoDTO goes through the processor and becomes a ComunicadoCadastro. The
 * per-step writer bean stores each chunk, and one DefaultItemFailureListener is attached to the
 * read, process and write phases.
 */
package br.com.ralronex.tributos.batch.comunicado.simulacaocalculo;

import br.com.ralronex.tributos.batch.ComunicadoGeracaoBatchWriter;
import br.com.ralronex.tributos.batch.ComunicadoGeracaoJobListener;
import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.dto.ComunicadoSimulacaoCalculoDTO;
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
 * Comunicado a partir de uma simulação de cálculo: started by ComunicadoSimulacaoCalculoJobStarter.
 */
@Configuration
public class ComunicadoSimulacaoCalculoBatchConfig {

    /**
     * Named so that starters can inject this Job among the other Job beans.
     */
    @Qualifier(value = "comunicadoSimulacaoCalculoBatchJob")
    @Bean
    public Job comunicadoSimulacaoCalculoBatchJob(
            JobBuilderFactory jobBuilderFactory,
            ComunicadoGeracaoJobListener listener,
            Step comunicadoSimulacaoCalculoStep
    ) {

        // idCalculo identifies the simulação, and all four keys are required. With no optional
        // keys listed, extra keys such as the incrementer's run id pass validation.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idCalculo",
                        "entidade",
                        "exercicioComunicado",
                        "idComunicado"},
                new String[]{});

        // A launcher using RunIdIncrementer can start the same simulação again as a new job
        // instance.
        return jobBuilderFactory
                .get(JobType.COMUNICADO_SIMULACAO_CALCULO.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(comunicadoSimulacaoCalculoStep)
                .build();
    }

    /**
     * Step-scoped so each run keeps its own step execution for the progress log.
     */
    @Bean
    @StepScope
    public ComunicadoGeracaoBatchWriter comunicadoSimulacaoCalculoWriter(
            EntityManager entityManager,
            ComunicadoCadastroRepository comunicadoCadastroRepository
    ) {
        // Creates a new writer per step run. The step below selects it by qualifier, because
        // several configurations declare ComunicadoGeracaoBatchWriter beans.
        return new ComunicadoGeracaoBatchWriter(entityManager, comunicadoCadastroRepository);
    }

    @Bean
    public Step comunicadoSimulacaoCalculoStep(
            StepBuilderFactory stepBuilderFactory,
            ComunicadoSimulacaoCalculoBatchReader reader,
            ComunicadoSimulacaoCalculoBatchProcessor processor,
            @Qualifier("comunicadoSimulacaoCalculoWriter") ComunicadoGeracaoBatchWriter writer
    ) {
        // Shared by the three listener registrations; each cast selects the overload for one
        // listener role.
        DefaultItemFailureListener failureListender = new DefaultItemFailureListener();

        // The writer receives up to 500 cadastros per transaction. allowStartIfComplete makes a
        // relaunch rerun the step even after an earlier execution completed it.
        return stepBuilderFactory
                .get("comunicadoSimulacaoCalculoStep")
                .<ComunicadoSimulacaoCalculoDTO, ComunicadoCadastro>chunk(500)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super ComunicadoSimulacaoCalculoDTO>) failureListender)
                .listener((ItemProcessListener<? super ComunicadoSimulacaoCalculoDTO, ? super ComunicadoCadastro>) failureListender)
                .listener((ItemWriteListener<? super ComunicadoCadastro>) failureListender)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

/*
 * Wires the job that generates comunicado cadastros from a livro de dívida ativa: a validated job
 * with an incrementer and the shared generation listener, running one chunked step. The reader
 * supplies ComunicadoDebitoConsultaDTO items, and the processor maps each to a ComunicadoCadastro.
 * A writer created per step run stores each chunk, while one failure listener watches read,
 * process and write.
 */
package br.com.ralronex.tributos.batch.comunicadolivroda;

import br.com.ralronex.tributos.batch.ComunicadoGeracaoBatchWriter;
import br.com.ralronex.tributos.batch.ComunicadoGeracaoJobListener;
import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.dto.ComunicadoDebitoConsultaDTO;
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
 * Comunicado a partir de um livro de dívida ativa: started by ComunicadoLivroDaJobStarter.
 */
@Configuration
public class ComunicadoLivroDABatchConfig {

    /**
     * The qualifier lets starters inject this Job by name among the others.
     */
    @Qualifier(value = "comunicadoLivroDaBatchJob")
    @Bean
    public Job comunicadoLivroDaBatchJob(
            JobBuilderFactory jobBuilderFactory,
            ComunicadoGeracaoJobListener listener,
            Step comunicadoLivroDaStep
    ) {

        // exercicio and exercicioComunicado are separate required keys. A launch missing any of
        // the five keys fails validation, while extra keys are allowed because no optional list is
        // given.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"livro",
                        "entidade",
                        "exercicio",
                        "exercicioComunicado",
                        "idComunicado"},
                new String[]{});

        // With RunIdIncrementer, a launcher can process the same livro again as a new job
        // instance.
        return jobBuilderFactory
                .get(JobType.COMUNICADO_LIVRO_DIVIDA_ATIVA.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(comunicadoLivroDaStep)
                .build();
    }

    /**
     * Step-scoped so each run keeps its own step execution for the progress log.
     */
    @Bean
    @StepScope
    public ComunicadoGeracaoBatchWriter comunicadoLivroDaWriter(
            EntityManager entityManager,
            ComunicadoCadastroRepository comunicadoCadastroRepository
    ) {
        // Each call yields a new writer, which the step selects by qualifier, since several
        // configurations declare writers of this class.
        return new ComunicadoGeracaoBatchWriter(entityManager, comunicadoCadastroRepository);
    }

    @Bean
    public Step comunicadoLivroDaStep(
            StepBuilderFactory stepBuilderFactory,
            ComunicadoLivroDABatchReader reader,
            ComunicadoLivroDABatchProcessor processor,
            @Qualifier("comunicadoLivroDaWriter") ComunicadoGeracaoBatchWriter writer
    ) {
        // One listener instance covers all three phases; the casts choose the overload for each
        // role.
        DefaultItemFailureListener failureListender = new DefaultItemFailureListener();

        // Each transaction writes up to 1000 cadastros. allowStartIfComplete lets a relaunch rerun
        // the step after it completed.
        return stepBuilderFactory
                .get("comunicadoLivroDaStep")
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

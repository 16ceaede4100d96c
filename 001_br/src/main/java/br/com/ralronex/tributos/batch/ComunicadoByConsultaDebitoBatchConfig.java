/*
 * Wires the job that fills a Comunicado from a consulta de débito. One chunked step reads
 * ComunicadoDebitoConsultaDTO items, turns each into a ComunicadoCadastro and writes them in
 * chunks of 1000. ComunicadoGeracaoJobListener links the Comunicado to the execution before the
 * step runs and notifies the start and the end. DefaultItemFailureListener logs items that fail on
 * read, process or write.
 */
package br.com.ralronex.tributos.batch;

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
 * Comunicado a partir de uma consulta de débitos: started by ComunicadoByConsultaDebitoJobStarter.
 */
@Configuration
public class ComunicadoByConsultaDebitoBatchConfig {

    /**
     * The qualifier lets a starter pick this job out from the other Job beans when it is injected.
     */
    @Qualifier(value = "comunicadoDebitoBatchJob")
    @Bean
    public Job comunicadoDebitoBatchJob(
            JobBuilderFactory jobBuilderFactory,
            ComunicadoGeracaoJobListener listener,
            Step comunicadoDebitoStep
    ) {

        // All four keys must be present, so a launch that lacks any of them is rejected before it
        // runs. The listener needs three of them to find the Comunicado. No key is listed as
        // optional, which leaves extra keys, such as the run.id the incrementer adds, accepted.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"idConsultaDebito",
                        "entidade",
                        "exercicioComunicado",
                        "idComunicado"},
                new String[]{});

        // RunIdIncrementer gives each launch a new run.id, so the same parameters can start a
        // fresh job instance again.
        return jobBuilderFactory
                .get(JobType.COMUNICADO_DEBITO.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(comunicadoDebitoStep)
                .build();
    }

    /**
     * Step-scoped so each run keeps its own step execution for the progress log.
     */
    @Bean
    @StepScope
    public ComunicadoGeracaoBatchWriter comunicadoDebitoWriter(
            EntityManager entityManager,
            ComunicadoCadastroRepository comunicadoCadastroRepository
    ) {
        // Each step execution gets its own writer, built with the entity manager and repository it
        // persists the ComunicadoCadastro rows with.
        return new ComunicadoGeracaoBatchWriter(entityManager, comunicadoCadastroRepository);
    }

    @Bean
    public Step comunicadoDebitoStep(
            StepBuilderFactory stepBuilderFactory,
            ComunicadoByConsultaDebitoBatchReader reader,
            ComunicadoByConsultaDebitoBatchProcessor processor,
            @Qualifier("comunicadoDebitoWriter") ComunicadoGeracaoBatchWriter writer
    ) {
        // One instance serves as read, process and write listener. The casts choose the builder's
        // listener overload for each role, since the class fits several of them.
        DefaultItemFailureListener failureListender = new DefaultItemFailureListener();

        // Each chunk of 1000 items is processed and written in one transaction.
        // allowStartIfComplete lets the step run again in a later execution even after it has
        // completed.
        return stepBuilderFactory
                .get("comunicadoDebitoStep")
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

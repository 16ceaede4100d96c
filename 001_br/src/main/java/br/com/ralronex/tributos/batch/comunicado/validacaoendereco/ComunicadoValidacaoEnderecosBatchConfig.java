/*
 * Declares the address validation job: one chunked step whose reader yields notificação sequências
 * and whose writer validates each one. There is no processor, so the ids pass unchanged from
 * reader to writer. No job listener is attached, so nothing is notified at start or end.
 */
package br.com.ralronex.tributos.batch.comunicado.validacaoendereco;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.JobType;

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
 * Validação dos endereços de todas as notificações de um comunicado: started by
 * ValidacaoEnderecoJobStarter. Each notificação is validated as the single validation does
 * (ComunicadoCadastroService.validateEnderecoNotificacao), which also refreshes the comunicado's
 * enderecoValidado flag.
 */
@Configuration
public class ComunicadoValidacaoEnderecosBatchConfig {

    /**
     * The qualifier lets the starter inject this job by name.
     */
    @Qualifier("comunicadoValidacaoEnderecosBatchJob")
    @Bean
    public Job comunicadoValidacaoEnderecosBatchJob(
            JobBuilderFactory jobBuilderFactory,
            Step comunicadoValidacaoEnderecosStep) {

        // All four keys must be present; the empty optional list leaves other keys, such as the
        // run id, accepted.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"entidade", "exercicioComunicado", "idComunicado", "data"},
                new String[]{});

        // RunIdIncrementer lets the same comunicado be validated again as a new job instance.
        return jobBuilderFactory
                .get(JobType.COMUNICADO_VALIDACAO_ENDERECOS.getTipo())
                .validator(validator)
                .incrementer(new RunIdIncrementer())
                .start(comunicadoValidacaoEnderecosStep)
                .build();
    }

    @Bean
    public Step comunicadoValidacaoEnderecosStep(
            StepBuilderFactory stepBuilderFactory,
            ComunicadoValidacaoEnderecosBatchReader reader,
            ComunicadoValidacaoEnderecosBatchWriter writer) {

        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // Chunks of 500 match the reader's page size of 500, so each chunk is one page of
        // sequências. With no processor, only read and write listeners are registered.
        return stepBuilderFactory
                .get("comunicadoValidacaoEnderecosStep")
                .<Long, Long>chunk(500)
                .reader(reader)
                .writer(writer)
                .listener((ItemReadListener<? super Long>) failureListener)
                .listener((ItemWriteListener<? super Long>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

/*
 * Wires the job that grants discounts to a lote's short-paid sequences. Its single chunk step
 * reads BaixaAutomaticaDetalheId items and writes them in chunks of 100. There is no processor, so
 * each item reaches the writer unchanged. The job validates its parameters, runs
 * PagamentoLoteJobListener around the execution and has a RunIdIncrementer.
 */
package br.com.ralronex.tributos.batch.descontobaixaautomatica;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.batch.baixaautomatica.PagamentoLoteJobListener;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;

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
 * Concessão de desconto aos pagamentos de um lote pagos a menor além da diferença parametrizada:
 * started by DescontoBaixaAutomaticaJobStarter. The optional "observacao" is kept with the job
 * execution's parameters.
 */
@Configuration
public class DescontoBaixaAutomaticaBatchConfig {

    @Qualifier("concederDescontoBaixaAutomaticaBatchJob")
    @Bean
    public Job concederDescontoBaixaAutomaticaBatchJob(
            JobBuilderFactory jobBuilderFactory,
            PagamentoLoteJobListener listener,
            Step concederDescontoBaixaAutomaticaStep) {

        // Five keys are required and "observacao" is optional; because the optional list is not
        // empty, the validator rejects any key that is in neither list.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"entidade", "exercicio", "lote", "usuario", "data"},
                new String[]{"observacao"});

        // The job name comes from JobType, so the starter and repository refer to it by that
        // value.
        return jobBuilderFactory
                .get(JobType.CONCEDER_DESCONTO_BAIXA_AUTOMATICA.getTipo())
                .validator(validator)
                .listener(listener)
                .incrementer(new RunIdIncrementer())
                .start(concederDescontoBaixaAutomaticaStep)
                .build();
    }

    /**
     * No processor is set, which is why the input and output types of the chunk are the same id
     * type.
     */
    @Bean
    public Step concederDescontoBaixaAutomaticaStep(
            StepBuilderFactory stepBuilderFactory,
            DescontoBaixaAutomaticaBatchReader reader,
            DescontoBaixaAutomaticaBatchWriter writer) {

        // Registered for read and write only, since this step has no process phase; the casts pick
        // the listener() overload for each interface.
        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        return stepBuilderFactory
                .get("concederDescontoBaixaAutomaticaStep")
                .<BaixaAutomaticaDetalheId, BaixaAutomaticaDetalheId>chunk(100)
                .reader(reader)
                .writer(writer)
                .listener((ItemReadListener<? super BaixaAutomaticaDetalheId>) failureListener)
                .listener((ItemWriteListener<? super BaixaAutomaticaDetalheId>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

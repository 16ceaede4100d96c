/*
 * Builds the PIX bar-code update job with a single step. The reader supplies bloqueto ids as Long,
 * the processor calls the bank for each one and returns the call's IntegracaoBoletoPixLog or null,
 * and the writer saves the logs of one chunk.
 */
package br.com.ralronex.tributos.batch.codigobarrasqrcode;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;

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
 * Atualização do código de barras na cobrança PIX (QR Code) dos boletos registrados por CNAB 750:
 * started by UpdateCodigoBarrasQRCodeJobStarter. Each boleto goes through the same path as the
 * single-boleto endpoint (IntegracaoPixReceiver.updateCodigoBarrasBoleto), and the log of each
 * successful update is saved by the writer.
 */
@Configuration
public class UpdateCodigoBarrasQRCodeBatchConfig {

    @Qualifier("updateCodigoBarrasQRCodeBatchJob")
    @Bean
    public Job updateCodigoBarrasQRCodeBatchJob(
            JobBuilderFactory jobBuilderFactory,
            Step updateCodigoBarrasQRCodeStep) {

        // entidade and data must both be present. The empty optional list leaves extra keys, such
        // as run.id, unchecked.
        DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                new String[]{"entidade", "data"},
                new String[]{});

        // No job listener is registered, so unlike the other jobs here nothing is updated or
        // notified before or after this job. Its outcome shows only in the execution status and
        // the logs.
        return jobBuilderFactory
                .get(JobType.ALTERA_CODIGO_BARRAS_QR_CODE.getTipo())
                .validator(validator)
                .incrementer(new RunIdIncrementer())
                .start(updateCodigoBarrasQRCodeStep)
                .build();
    }

    @Bean
    public Step updateCodigoBarrasQRCodeStep(
            StepBuilderFactory stepBuilderFactory,
            UpdateCodigoBarrasQRCodeBatchReader reader,
            UpdateCodigoBarrasQRCodeBatchProcessor processor,
            UpdateCodigoBarrasQRCodeBatchWriter writer) {

        DefaultItemFailureListener failureListener = new DefaultItemFailureListener();

        // With 100 ids per chunk, each transaction covers up to 100 bank calls. The processor
        // turns a RestException into null, so that boleto is simply dropped. Any other exception
        // fails the step, because no skip or retry is configured. allowStartIfComplete lets the
        // step run again within an instance where it had already completed.
        return stepBuilderFactory
                .get("updateCodigoBarrasQRCodeStep")
                .<Long, IntegracaoBoletoPixLog>chunk(100)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener((ItemReadListener<? super Long>) failureListener)
                .listener((ItemProcessListener<? super Long, ? super IntegracaoBoletoPixLog>) failureListener)
                .listener((ItemWriteListener<? super IntegracaoBoletoPixLog>) failureListener)
                .allowStartIfComplete(Boolean.TRUE)
                .build();
    }
}

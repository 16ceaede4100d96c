/*
 * Launches address validation for one Comunicado. Every identifying value comes from the caller,
 * including the instant stored as the "data" parameter. A run is refused only when a running
 * execution matches entidade, exercicio and idComunicado together, so a running validation of
 * another Comunicado does not block.
 */
package br.com.ralronex.tributos.service.batch.comunicado;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.JobType;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Launches comunicadoValidacaoEnderecosBatchJob, which validates the addresses of the cadastros
 * of a Comunicado. The Comunicado is keyed by the same three parameters the other comunicado jobs
 * use (entidade, exercicioComunicado, idComunicado); the moment of the request makes each run a
 * new instance.
 */
@Service
public class ValidacaoEnderecoJobStarter {
    private final Job comunicadoValidacaoEnderecosBatchJob;
    private final JobLauncher jobLauncher;
    private final JobExplorer jobExplorer;

    public ValidacaoEnderecoJobStarter(@Qualifier("comunicadoValidacaoEnderecosBatchJob") Job comunicadoValidacaoEnderecosBatchJob,
                                       JobLauncher jobLauncher,
                                       JobExplorer jobExplorer) {
        this.comunicadoValidacaoEnderecosBatchJob = comunicadoValidacaoEnderecosBatchJob;
        this.jobLauncher = jobLauncher;
        this.jobExplorer = jobExplorer;
    }

    public JobExecution startjob(Long entidade, Long exercicio, Long idComunicado, LocalDateTime dataHora) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
        // All three Longs must be equal. For example, a running job with entidade 1,
        // exercicioComunicado 7 and idComunicado 5 blocks a call with (1, 7, 5) but not one with
        // (1, 8, 5).
        boolean existsJobNaoFinalizado = jobExplorer.findRunningJobExecutions(JobType.COMUNICADO_VALIDACAO_ENDERECOS.getTipo())
                .stream()
                .anyMatch(jobExecution ->
                        Objects.equals(jobExecution.getJobParameters().getLong("entidade"), entidade) &&
                                Objects.equals(jobExecution.getJobParameters().getLong("exercicioComunicado"), exercicio) &&
                                Objects.equals(jobExecution.getJobParameters().getLong("idComunicado"), idComunicado));
        if (existsJobNaoFinalizado) {
            throw new EloValidationException(
                    String.format("Já existe uma validação de endereços sendo executada para o comunicado entidade: %s, exercicio: %s e idComunicado: %s",
                            entidade, exercicio, idComunicado));
        }
        JobParametersBuilder builder = new JobParametersBuilder();
        builder.addLong("entidade", entidade);
        // The exercicio argument is stored under the key exercicioComunicado, the same key the
        // running check reads.
        builder.addLong("exercicioComunicado", exercicio);
        builder.addLong("idComunicado", idComunicado);
        // Converts the caller's LocalDateTime with the JVM's default time zone. Two calls with an
        // equal dataHora therefore build identical parameters, and the second meets the existing
        // instance instead of starting a new one. A null dataHora throws NullPointerException
        // here, after the running check has passed.
        builder.addDate("data", Date.from(dataHora.atZone(ZoneId.systemDefault()).toInstant()));
        // Launch exceptions are not translated here; they propagate to the caller as declared.
        return jobLauncher.run(comunicadoValidacaoEnderecosBatchJob, builder.toJobParameters());
    }
}

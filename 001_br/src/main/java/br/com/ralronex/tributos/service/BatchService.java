/*
 * Looks up a Spring Batch job execution by id through the JobExplorer and returns the parameters
 * it was launched with, so an unknown id becomes a validation error instead of a null.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;

import java.util.Optional;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.stereotype.Service;

/**
 * Consulta às execuções dos jobs do Spring Batch.
 */
@Service
public class BatchService {

    private final JobExplorer jobExplorer;

    public BatchService(JobExplorer jobExplorer) {
        this.jobExplorer = jobExplorer;
    }

    /**
     * Os parâmetros com que a execução foi iniciada.
     */
    public JobParameters getJobParametersById(Long jobExecutionId) {
        // getJobExecution gives null for an id with no stored execution; the Optional turns that
        // case into an EloValidationException that names the id.
        return Optional.ofNullable(jobExplorer.getJobExecution(jobExecutionId))
                .map(JobExecution::getJobParameters)
                .orElseThrow(() -> new EloValidationException(
                        String.format("Não foi encontrada a execução de job %d.", jobExecutionId)));
    }
}

/*
 * Starts the job that regenerates the carnês of one cálculo, refusing it while a run for the same
 * cálculo is in progress. The running-job check comes before the lookup through CalculoService.
 * The job then gets the looked-up id, the principal entidade from ContextService and the launch
 * time. Launcher exceptions pass unchanged to the caller.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.service.CalculoService;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.service.ContextService;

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
 * Launches correcaoCarneCalculoBatchJob, which generates the cota única of the carnês of a cálculo
 * again.
 */
@Service
public class CorrecaoCarneCalculoJobStarter {
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job correcaoCarneCalculoBatchJob;
	private final CalculoService calculoService;
	private final ContextService contextService;

	public CorrecaoCarneCalculoJobStarter(JobExplorer jobExplorer,
										  JobLauncher jobLauncher,
										  @Qualifier("correcaoCarneCalculoBatchJob") Job correcaoCarneCalculoBatchJob,
										  CalculoService calculoService,
										  ContextService contextService) {
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.correcaoCarneCalculoBatchJob = correcaoCarneCalculoBatchJob;
		this.calculoService = calculoService;
		this.contextService = contextService;
	}

	public JobExecution startJob(Long idCalculo) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
		// Executions are matched only on their idCalculo parameter, so a running correction of
		// another cálculo does not block this one.
		boolean existeJobComMesmosParametros = jobExplorer.findRunningJobExecutions(JobType.CORRECAO_CARNE_CALCULO.getTipo())
				.stream()
				.anyMatch(jobExecution -> Objects.equals(jobExecution.getJobParameters().getLong("idCalculo"), idCalculo));
		if (existeJobComMesmosParametros) {
			throw new EloValidationException(String.format("A correção dos carnês do cálculo %d já se encontra em processamento.", idCalculo));
		}
		// The lookup happens only after the duplicate check, so a cálculo already being corrected
		// is reported as busy before it is read.
		Calculo calculo = calculoService.findCalculoById(idCalculo);
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		// The parameter holds the id of the Calculo returned by CalculoService rather than the raw
		// argument.
		jobParametersBuilder.addLong("idCalculo", calculo.getId());
		jobParametersBuilder.addLong("entidade", contextService.getEntidadePrincipal());
		// Adding the current date gives every launch distinct parameters, so Spring Batch starts a
		// new instance even for a cálculo corrected before.
		jobParametersBuilder.addDate("data", new Date());
		return jobLauncher.run(correcaoCarneCalculoBatchJob, jobParametersBuilder.toJobParameters());
	}
}

/*
 * Starts the debit-generation batch run for one cálculo in a fixed order: first it refuses a
 * second run for the same idCalculo by scanning the running executions of the job type, then it
 * asks CalculoService to move the cálculo into the state the job expects, and only then does it
 * build the parameters and launch. Because the duplicate check comes before the state change, a
 * rejected request leaves the cálculo untouched.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.core.exception.EloValidationException;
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
 * Puts the cálculo into GERANDO_DEBITO (only from SIMULACAO_GERADA or ERRO_GERACAO_DEBITO, with
 * some consistent cadastro) and launches geracaoDebitoCalculoBatchJob, whose listener accepts only
 * those situations.
 */
@Service
public class GeracaoDebitoCalculoJobStarter {
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job geracaoDebitoCalculoBatchJob;
	private final CalculoService calculoService;
	private final ContextService contextService;

	public GeracaoDebitoCalculoJobStarter(JobExplorer jobExplorer,
										  JobLauncher jobLauncher,
										  @Qualifier("geracaoDebitoCalculoBatchJob") Job geracaoDebitoCalculoBatchJob,
										  CalculoService calculoService,
										  ContextService contextService) {
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.geracaoDebitoCalculoBatchJob = geracaoDebitoCalculoBatchJob;
		this.calculoService = calculoService;
		this.contextService = contextService;
	}

	public JobExecution startJob(Long idCalculo) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
		// Matches running executions only by their idCalculo parameter, so runs for other cálculos
		// never block this one. Objects.equals compares the boxed Long values, so 7L matches 7L
		// even when they are distinct objects.
		boolean existeJobComMesmosParametros = jobExplorer.findRunningJobExecutions(JobType.GERACAO_DEBITO_CALCULO.getTipo())
				.stream()
				.anyMatch(jobExecution -> Objects.equals(jobExecution.getJobParameters().getLong("idCalculo"), idCalculo));
		if (existeJobComMesmosParametros) {
			throw new EloValidationException(String.format("A geração de débitos do cálculo %d já se encontra em processamento.", idCalculo));
		}
		// Runs before any parameter is built. If it throws, the exception leaves startJob and no
		// job is launched.
		calculoService.updateCalculoParaGerarDebitos(idCalculo);
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		jobParametersBuilder.addLong("idCalculo", idCalculo);
		jobParametersBuilder.addLong("entidade", contextService.getEntidadePrincipal());
		// The launch timestamp makes every parameter set distinct. Relaunching the same cálculo
		// after a completed run therefore creates a new job instance instead of raising
		// JobInstanceAlreadyCompleteException.
		jobParametersBuilder.addDate("data", new Date());
		// Returns the execution the launcher gives back. With a synchronous launcher that happens
		// after the job ends; with an asynchronous one the job may still be running.
		return jobLauncher.run(geracaoDebitoCalculoBatchJob, jobParametersBuilder.toJobParameters());
	}
}

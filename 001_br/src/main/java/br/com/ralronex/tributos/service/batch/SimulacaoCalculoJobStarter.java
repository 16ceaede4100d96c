/*
 * Launches the cálculo simulation job after checking that no running simulation already carries
 * the same idCalculo. Unlike the debit-generation starter, it changes no cálculo state itself and
 * passes the caller's cadastro filter through as a string parameter. The entidade is read from
 * ContextService at launch time.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.core.exception.EloValidationException;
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
 * Launches simulacaoCalculoBatchJob for a cálculo already saved. The job reads the cadastros with
 * the SQL filter built by the cálculo ("filtro"); its listener checks and sets the situation.
 */
@Service
public class SimulacaoCalculoJobStarter {
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job simulacaoCalculoBatchJob;
	private final ContextService contextService;

	public SimulacaoCalculoJobStarter(JobExplorer jobExplorer,
									  JobLauncher jobLauncher,
									  @Qualifier("simulacaoCalculoBatchJob") Job simulacaoCalculoBatchJob,
									  ContextService contextService) {
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.simulacaoCalculoBatchJob = simulacaoCalculoBatchJob;
		this.contextService = contextService;
	}

	public JobExecution startJob(Long idCalculo, String filtroCadastros) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
		// Only running executions count. A finished or failed simulation of the same cálculo does
		// not block a new one, and running simulations of other cálculos are ignored.
		boolean existeJobComMesmosParametros = jobExplorer.findRunningJobExecutions(JobType.SIMULACAO_CALCULO.getTipo())
				.stream()
				.anyMatch(jobExecution -> Objects.equals(jobExecution.getJobParameters().getLong("idCalculo"), idCalculo));
		if (existeJobComMesmosParametros) {
			throw new EloValidationException(String.format("A simulação do cálculo %d já se encontra em processamento.", idCalculo));
		}
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		jobParametersBuilder.addLong("idCalculo", idCalculo);
		// The filter is passed on exactly as received; this starter neither builds nor checks it.
		jobParametersBuilder.addString("filtro", filtroCadastros);
		jobParametersBuilder.addLong("entidade", contextService.getEntidadePrincipal());
		// The timestamp makes the parameter set unique per call, so the same cálculo with the same
		// filter can be simulated again after a completed run.
		jobParametersBuilder.addDate("data", new Date());
		// The result is whatever execution the launcher returns; how far the job has run by then
		// depends on the launcher.
		return jobLauncher.run(simulacaoCalculoBatchJob, jobParametersBuilder.toJobParameters());
	}
}

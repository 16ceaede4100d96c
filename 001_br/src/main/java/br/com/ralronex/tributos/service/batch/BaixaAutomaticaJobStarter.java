/*
 * Starts the automatic write-off job for one lote after checking that no running execution of that
 * job already carries the same entidade, exercicio and lote. startJob first asks JobExplorer for
 * running executions and compares their parameters through mesmoLote. Only then does it build new
 * parameters and hand them to JobLauncher, whose checked exceptions it passes on to the caller.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.security.SecurityUtils;

import java.util.Date;
import java.util.Objects;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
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
 * Launches baixaAutomaticaBatchJob, the automatic write-off of the payments of one lote. The lote
 * is identified by the parameters entidade, exercicio and lote, the same ones the check for a
 * running write-off reads.
 */
@Service
public class BaixaAutomaticaJobStarter {
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job baixaAutomaticaBatchJob;

	public BaixaAutomaticaJobStarter(JobExplorer jobExplorer,
									 JobLauncher jobLauncher,
									 @Qualifier("baixaAutomaticaBatchJob") Job baixaAutomaticaBatchJob) {
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.baixaAutomaticaBatchJob = baixaAutomaticaBatchJob;
	}

	public JobExecution startJob(Long entidade, Long exercicio, Long lote) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
		// Only executions still running count, so a finished run of the same lote does not block a
		// new one.
		boolean existeJobComMesmosParametros = jobExplorer.findRunningJobExecutions(JobType.BAIXA_AUTOMATICA.getTipo())
				.stream()
				.map(JobExecution::getJobParameters)
				.anyMatch(parametros -> mesmoLote(parametros, entidade, exercicio, lote));
		if (existeJobComMesmosParametros) {
			throw new EloValidationException("Este lote já se encontra em processamento.");
		}
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		jobParametersBuilder.addLong("entidade", entidade);
		jobParametersBuilder.addLong("exercicio", exercicio);
		jobParametersBuilder.addLong("lote", lote);
		// String.valueOf stores the text "null" when there is no user name, so the parameter
		// itself is never null.
		jobParametersBuilder.addString("usuario", String.valueOf(SecurityUtils.getUserName()));
		// The current time makes each launch's parameters differ, so Spring Batch creates a new
		// job instance instead of refusing a lote that was already run to completion.
		jobParametersBuilder.addDate("data", new Date());
		return jobLauncher.run(baixaAutomaticaBatchJob, jobParametersBuilder.toJobParameters());
	}

	/**
	 * Objects.equals treats two missing values as equal, so a stored null lote matches a null
	 * argument.
	 */
	private static boolean mesmoLote(JobParameters parametros, Long entidade, Long exercicio, Long lote) {
		return Objects.equals(parametros.getLong("entidade"), entidade)
				&& Objects.equals(parametros.getLong("exercicio"), exercicio)
				&& Objects.equals(parametros.getLong("lote"), lote);
	}
}

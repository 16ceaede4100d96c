/*
 * Starts the debt-query job for a filter and the current user, refusing it while the same user
 * already runs an identical query. The filter is turned into JSON first because that text is both
 * what running executions are compared on and what the job receives. The user name is likewise
 * read once and used in both places.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDTO;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.ContextService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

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
 * Launches consultaDebitoBatchJob. The filter travels as JSON in "filtro" (read back by
 * ConsultaDebitoBatchReader and ConsultaDebitoBatchService.getFiltro), with the principal entidade
 * and the user who asked, since the job runs outside the request.
 */
@Service
public class ConsultaDebitoJobStarter {
	private final ObjectMapper objectMapper;
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job consultaDebitoBatchJob;
	private final ContextService contextService;

	public ConsultaDebitoJobStarter(ObjectMapper objectMapper,
									JobExplorer jobExplorer,
									JobLauncher jobLauncher,
									@Qualifier("consultaDebitoBatchJob") Job consultaDebitoBatchJob,
									ContextService contextService) {
		this.objectMapper = objectMapper;
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.consultaDebitoBatchJob = consultaDebitoBatchJob;
		this.contextService = contextService;
	}

	public JobExecution startJob(FiltroConsultaDebitoDTO filtro) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException, JsonProcessingException {
		// Duplicates are found by comparing JSON text, so two filters count as equal only when
		// ObjectMapper writes them to the same string.
		final String filtroString = objectMapper.writeValueAsString(filtro);
		final String usuario = SecurityUtils.getUserName();
		// Both filter and user must match, so the same filter asked by another user still starts
		// its own run.
		boolean existeJobComMesmoFiltro = jobExplorer.findRunningJobExecutions(JobType.CONSULTA_DEBITO.getTipo())
				.stream()
				.anyMatch(jobExecution -> filtroString.equals(jobExecution.getJobParameters().getString("filtro"))
						&& String.valueOf(usuario).equals(jobExecution.getJobParameters().getString("usuario")));
		if (existeJobComMesmoFiltro) {
			throw new EloValidationException("Já existe uma consulta de débitos em processamento com estes filtros.");
		}
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		jobParametersBuilder.addString("filtro", filtroString);
		// The entidade is not part of the duplicate check, only of the parameters handed to the
		// job.
		jobParametersBuilder.addLong("entidade", contextService.getEntidadePrincipal());
		// String.valueOf keeps the stored value and the comparison above consistent when the user
		// name is null, since both become "null".
		jobParametersBuilder.addString("usuario", String.valueOf(usuario));
		// The launch time makes the parameters unique, so a query that already completed can be
		// asked again.
		jobParametersBuilder.addDate("data", new Date());
		return jobLauncher.run(consultaDebitoBatchJob, jobParametersBuilder.toJobParameters());
	}
}

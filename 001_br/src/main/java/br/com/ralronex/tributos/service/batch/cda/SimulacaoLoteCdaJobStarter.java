/*
 * Launches the CDA lote simulation job after checking that no running simulation holds the same
 * idLote. Besides the ids and the entidade from ContextService, it serialises the whole generation
 * request with the injected Jackson ObjectMapper. It also stores its own job type as a string
 * parameter.
 */
package br.com.ralronex.tributos.service.batch.cda;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.dto.documento.cda.GeracaoLoteCdaDTO;
import br.com.ralronex.tributos.service.ContextService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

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
 * Launches simulacaoLoteCdaBatchJob for a lote already saved. The whole request goes as JSON in
 * "geracaoLoteCdaDto", which SimulacaoLoteCdaBatchProcessor reads and the redo of a simulation
 * rebuilds the request from; "data" is the launch date the listener reports.
 */
@Service
public class SimulacaoLoteCdaJobStarter {
	private final ObjectMapper objectMapper;
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job simulacaoLoteCdaBatchJob;
	private final ContextService contextService;

	public SimulacaoLoteCdaJobStarter(ObjectMapper objectMapper,
									  JobExplorer jobExplorer,
									  JobLauncher jobLauncher,
									  @Qualifier("simulacaoLoteCdaBatchJob") Job simulacaoLoteCdaBatchJob,
									  ContextService contextService) {
		this.objectMapper = objectMapper;
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.simulacaoLoteCdaBatchJob = simulacaoLoteCdaBatchJob;
		this.contextService = contextService;
	}

	public JobExecution startJob(Long idLote, GeracaoLoteCdaDTO geracaoLoteCdaDTO) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException, JsonProcessingException {
		// Only running executions with an equal idLote block; a finished simulation of the same
		// lote does not, and other lotes are unaffected.
		boolean existeJobComMesmosParametros = jobExplorer.findRunningJobExecutions(JobType.SIMULACAO_LOTE_CDA.getTipo())
				.stream()
				.anyMatch(jobExecution -> Objects.equals(jobExecution.getJobParameters().getLong("idLote"), idLote));
		if (existeJobComMesmosParametros) {
			throw new EloValidationException(String.format("A simulação do lote de CDA %d já se encontra em processamento.", idLote));
		}
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		jobParametersBuilder.addLong("idLote", idLote);
		jobParametersBuilder.addLong("entidade", contextService.getEntidadePrincipal());
		// Serialisation happens before launch, so a JsonProcessingException leaves startJob and no
		// job starts. The JSON follows the DTO's fields and the mapper's settings, so anything
		// that deserialises it must use compatible mapping.
		jobParametersBuilder.addString("geracaoLoteCdaDto", objectMapper.writeValueAsString(geracaoLoteCdaDTO));
		// Records the job type among the parameters, using the same value as the running-execution
		// lookup above.
		jobParametersBuilder.addString("jobType", JobType.SIMULACAO_LOTE_CDA.getTipo());
		// The launch date keeps each call a new instance, so a lote can be simulated again after a
		// completed run.
		jobParametersBuilder.addDate("data", new Date());
		return jobLauncher.run(simulacaoLoteCdaBatchJob, jobParametersBuilder.toJobParameters());
	}
}

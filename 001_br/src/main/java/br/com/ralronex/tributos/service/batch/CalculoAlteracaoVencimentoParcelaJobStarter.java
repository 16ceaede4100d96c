/*
 * Starts the job that changes the due dates of a cálculo's parcels. It refuses the request while
 * another run for the same cálculo is in progress or when the new dates are missing. The checks
 * run in a fixed order: the running-job check, then the parcel list, then the lookup of the
 * cálculo through CalculoService, so a busy cálculo is reported before bad input. The parcel list
 * is serialized with the injected ObjectMapper, and a serialization failure surfaces as
 * JsonProcessingException.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.dto.AlteracaoVencimentoParcelaDTO;
import br.com.ralronex.tributos.calculo.service.CalculoService;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.service.ContextService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.List;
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
 * Launches calculoAlteracaoVencimentoParcelaBatchJob, which changes the due dates of the carnês of
 * a cálculo to the ones given. The new due dates travel as JSON in the "parcelas" parameter.
 */
@Service
public class CalculoAlteracaoVencimentoParcelaJobStarter {
	private final ObjectMapper objectMapper;
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job calculoAlteracaoVencimentoParcelaBatchJob;
	private final CalculoService calculoService;
	private final ContextService contextService;

	public CalculoAlteracaoVencimentoParcelaJobStarter(ObjectMapper objectMapper,
													   JobExplorer jobExplorer,
													   JobLauncher jobLauncher,
													   @Qualifier("calculoAlteracaoVencimentoParcelaBatchJob") Job calculoAlteracaoVencimentoParcelaBatchJob,
													   CalculoService calculoService,
													   ContextService contextService) {
		this.objectMapper = objectMapper;
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.calculoAlteracaoVencimentoParcelaBatchJob = calculoAlteracaoVencimentoParcelaBatchJob;
		this.calculoService = calculoService;
		this.contextService = contextService;
	}

	public JobExecution startJob(Long idCalculo, List<AlteracaoVencimentoParcelaDTO> parcelas) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException, JsonProcessingException {
		// Running executions are matched only on idCalculo and the parcel JSON plays no part, so
		// different date changes for the same cálculo still conflict.
		boolean existeJobComMesmosParametros = jobExplorer.findRunningJobExecutions(JobType.CALCULO_ALTERACAO_VENCIMENTO_PARCELA.getTipo())
				.stream()
				.anyMatch(jobExecution -> Objects.equals(jobExecution.getJobParameters().getLong("idCalculo"), idCalculo));
		if (existeJobComMesmosParametros) {
			throw new EloValidationException(String.format("A alteração de vencimento das parcelas do cálculo %d já se encontra em processamento.", idCalculo));
		}
		if (Objects.isNull(parcelas) || parcelas.isEmpty()) {
			throw new EloValidationException("Informe as parcelas com os novos vencimentos.");
		}
		// A single parcel without a new due date rejects the whole request before any job is
		// launched.
		if (parcelas.stream().anyMatch(parcela -> Objects.isNull(parcela.getVencimento()))) {
			throw new EloValidationException("Todas as parcelas devem ter o novo vencimento informado.");
		}
		Calculo calculo = calculoService.findCalculoById(idCalculo);
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		// The parameter holds the id of the Calculo that CalculoService returned, not the raw
		// argument.
		jobParametersBuilder.addLong("idCalculo", calculo.getId());
		jobParametersBuilder.addString("parcelas", objectMapper.writeValueAsString(parcelas));
		// The principal entidade is read from ContextService now, so the job receives it through
		// its parameters.
		jobParametersBuilder.addLong("entidade", contextService.getEntidadePrincipal());
		// The launch time makes every request a new job instance, so the same cálculo can be
		// changed again after an earlier run completed.
		jobParametersBuilder.addDate("data", new Date());
		return jobLauncher.run(calculoAlteracaoVencimentoParcelaBatchJob, jobParametersBuilder.toJobParameters());
	}
}

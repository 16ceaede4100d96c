/*
 * Starts the job that sends a lote of petições to the procuradoria. startJob first refuses the
 * request if a running execution already carries the same idLote. It then loads the LotePeticao
 * through LotePeticaoRepository and fails with a validation message when the lote is absent. Only
 * then does it build parameters with the lote id, the principal entidade and the launch time.
 * Checked launcher exceptions pass to the caller unchanged.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.documento.peticao.LotePeticao;
import br.com.ralronex.tributos.repository.documento.peticao.LotePeticaoRepository;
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
 * Launches enviaLotePeticaoProcuradoriaBatchJob, which sends every petição of a lote to the
 * procuradoria. The lote must exist; one run per lote at a time.
 */
@Service
public class EnvioLotePeticaoProcuradoriaStarter {
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job enviaLotePeticaoProcuradoriaBatchJob;
	private final LotePeticaoRepository lotePeticaoRepository;
	private final ContextService contextService;

	public EnvioLotePeticaoProcuradoriaStarter(JobExplorer jobExplorer,
											   JobLauncher jobLauncher,
											   @Qualifier("enviaLotePeticaoProcuradoriaBatchJob") Job enviaLotePeticaoProcuradoriaBatchJob,
											   LotePeticaoRepository lotePeticaoRepository,
											   ContextService contextService) {
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.enviaLotePeticaoProcuradoriaBatchJob = enviaLotePeticaoProcuradoriaBatchJob;
		this.lotePeticaoRepository = lotePeticaoRepository;
		this.contextService = contextService;
	}

	public JobExecution startJob(Long idLote) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
		// Only running executions are scanned, and they are matched on the idLote parameter alone.
		boolean existeJobComMesmosParametros = jobExplorer.findRunningJobExecutions(JobType.ENVIA_LOTE_PETICAO_PROCURADORIA.getTipo())
				.stream()
				.anyMatch(jobExecution -> Objects.equals(jobExecution.getJobParameters().getLong("idLote"), idLote));
		if (existeJobComMesmosParametros) {
			throw new EloValidationException(String.format("O envio do lote de petições %d já se encontra em processamento.", idLote));
		}
		// findById returns an Optional, and an empty one becomes an EloValidationException naming
		// the id, so no job is launched for a lote that does not exist.
		LotePeticao lotePeticao = lotePeticaoRepository.findById(idLote)
				.orElseThrow(() -> new EloValidationException(String.format("Não foi possível encontrar o Lote de Petições de id %d.", idLote)));
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		// The id is taken from the loaded entity, which ties the parameter to a lote that was
		// found.
		jobParametersBuilder.addLong("idLote", lotePeticao.getId());
		// The entidade comes from ContextService at launch and is stored with the parameters,
		// outside the duplicate check.
		jobParametersBuilder.addLong("entidade", contextService.getEntidadePrincipal());
		// A fresh date on each launch makes the parameter set new, so a lote already sent can be
		// launched again instead of being rejected as a completed instance.
		jobParametersBuilder.addDate("data", new Date());
		return jobLauncher.run(enviaLotePeticaoProcuradoriaBatchJob, jobParametersBuilder.toJobParameters());
	}
}

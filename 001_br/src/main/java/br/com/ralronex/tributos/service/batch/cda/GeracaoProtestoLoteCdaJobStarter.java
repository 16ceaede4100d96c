/*
 * Launches protest generation for a CDA lote in three steps. It refuses if a running execution
 * already carries the same idLote, loads and checks the lote through LoteCdaService, and then
 * launches through a private helper. That helper turns each Spring Batch launch exception into an
 * EloValidationException with its own message, so startJob declares no checked exceptions.
 */
package br.com.ralronex.tributos.service.batch.cda;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.documento.cda.LoteCda;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.documento.cda.LoteCdaService;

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
 * Launches geracaoProtestoLoteCdaBatchJob, which creates a protesto for each CDA of the lote
 * (LoteCdaService.protestarLoteCda). The lote must exist and hold some CDA not cancelled. Launch
 * failures become validation errors, since the caller declares none.
 */
@Service
public class GeracaoProtestoLoteCdaJobStarter {
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job geracaoProtestoLoteCdaBatchJob;
	private final LoteCdaService loteCdaService;
	private final ContextService contextService;

	public GeracaoProtestoLoteCdaJobStarter(JobExplorer jobExplorer,
											JobLauncher jobLauncher,
											@Qualifier("geracaoProtestoLoteCdaBatchJob") Job geracaoProtestoLoteCdaBatchJob,
											LoteCdaService loteCdaService,
											ContextService contextService) {
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.geracaoProtestoLoteCdaBatchJob = geracaoProtestoLoteCdaBatchJob;
		this.loteCdaService = loteCdaService;
		this.contextService = contextService;
	}

	public JobExecution startJob(Long idLote) {
		// Only a running execution with an equal idLote blocks; protest generation for a different
		// lote may run at the same time.
		boolean existeJobComMesmosParametros = jobExplorer.findRunningJobExecutions(JobType.GERACAO_PROTESTO_LOTE_CDA.getTipo())
				.stream()
				.anyMatch(jobExecution -> Objects.equals(jobExecution.getJobParameters().getLong("idLote"), idLote));
		if (existeJobComMesmosParametros) {
			throw new EloValidationException(String.format("A geração de protestos do lote de CDA %d já se encontra em processamento.", idLote));
		}
		// The lote is loaded after the duplicate check, so a request for a lote already being
		// processed is refused before LoteCdaService is consulted. Whatever rejects the lote
		// throws from inside getToGeracaoProtesto and stops the launch.
		LoteCda loteCda = loteCdaService.getToGeracaoProtesto(idLote);
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		// Takes the id from the loaded entity rather than from the raw argument, so the parameter
		// is the id of a lote that getToGeracaoProtesto actually returned.
		jobParametersBuilder.addLong("idLote", loteCda.getId());
		jobParametersBuilder.addLong("entidade", contextService.getEntidadePrincipal());
		jobParametersBuilder.addDate("data", new Date());
		// The timestamp keeps each call a new instance, so the same lote can be protested again
		// after a completed run.
		return start(jobParametersBuilder.toJobParameters());
	}

	private JobExecution start(JobParameters parameters) {
		try {
			// Each catch maps one launch failure to a fixed Portuguese validation message. The
			// messages do not name the lote, unlike the duplicate check above.
			return jobLauncher.run(geracaoProtestoLoteCdaBatchJob, parameters);
		} catch (JobExecutionAlreadyRunningException exception) {
			// This case can still come from the launcher itself when an execution with these
			// parameters is already running. It then gets this generic message.
			throw new EloValidationException("Job Geração de Protesto do Lote de CDA já está sendo executado");
		} catch (JobRestartException exception) {
			throw new EloValidationException("Não foi possível reiniciar o Job Geração de Protesto do Lote de CDA");
		} catch (JobParametersInvalidException exception) {
			throw new EloValidationException("Parâmetros para o Job Geração de Protesto do Lote de CDA estão inválidos. Verifique!");
		} catch (JobInstanceAlreadyCompleteException exception) {
			// Because every call carries a fresh timestamp, reaching this case needs an identical
			// parameter set, including the same Date, to have already completed.
			throw new EloValidationException("O Job Geração de Protesto do Lote de CDA já foi concluído para estes parâmetros");
		}
	}
}

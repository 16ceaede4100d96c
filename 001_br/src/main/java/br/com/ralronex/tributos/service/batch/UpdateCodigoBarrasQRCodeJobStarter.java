/*
 * Launches the bar code and QR code refresh job, refusing if any execution of that job type is
 * running. The check looks only at the job type, not at the entidade, so a run started for one
 * entidade blocks a request made under any other.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.service.ContextService;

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
 * Launches updateCodigoBarrasQRCodeBatchJob, which fetches again from the bank the bar code and
 * the PIX QR code of registered boletos that still lack them. Only one run at a time.
 */
@Service
public class UpdateCodigoBarrasQRCodeJobStarter {
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job updateCodigoBarrasQRCodeBatchJob;
	private final ContextService contextService;

	public UpdateCodigoBarrasQRCodeJobStarter(JobExplorer jobExplorer,
											  JobLauncher jobLauncher,
											  @Qualifier("updateCodigoBarrasQRCodeBatchJob") Job updateCodigoBarrasQRCodeBatchJob,
											  ContextService contextService) {
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.updateCodigoBarrasQRCodeBatchJob = updateCodigoBarrasQRCodeBatchJob;
		this.contextService = contextService;
	}

	public JobExecution startJob() throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
		// The emptiness of the running list is the whole test; the parameters of the running
		// execution are not inspected.
		if (!jobExplorer.findRunningJobExecutions(JobType.ALTERA_CODIGO_BARRAS_QR_CODE.getTipo()).isEmpty()) {
			throw new EloValidationException("A atualização dos códigos de barras e QR Codes dos boletos já se encontra em processamento.");
		}
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		// The only business parameter is the entidade taken from ContextService. Together with the
		// launch timestamp it identifies the job instance.
		jobParametersBuilder.addLong("entidade", contextService.getEntidadePrincipal());
		// The fresh Date keeps each call a new instance, so the refresh can be launched again once
		// the previous run has finished.
		jobParametersBuilder.addDate("data", new Date());
		return jobLauncher.run(updateCodigoBarrasQRCodeBatchJob, jobParametersBuilder.toJobParameters());
	}
}

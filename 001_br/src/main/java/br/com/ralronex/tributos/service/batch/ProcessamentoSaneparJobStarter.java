/*
 * Launches the Sanepar processing job for one idBaixa. It makes no running-execution check and
 * passes no entidade, and any launch failure propagates as a checked Exception.
 */
package br.com.ralronex.tributos.service.batch;

import java.util.Date;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Launches processamentoSaneparBatchJob over the items of one Sanepar write-off file (idBaixa).
 */
@Service
public class ProcessamentoSaneparJobStarter {
	private final JobLauncher jobLauncher;
	private final Job processamentoSaneparBatchJob;

	public ProcessamentoSaneparJobStarter(JobLauncher jobLauncher,
										  @Qualifier("processamentoSaneparBatchJob") Job processamentoSaneparBatchJob) {
		this.jobLauncher = jobLauncher;
		this.processamentoSaneparBatchJob = processamentoSaneparBatchJob;
	}

	public JobExecution startJob(Long idBaixa) throws Exception {
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		jobParametersBuilder.addLong("idBaixa", idBaixa);
		// The launch time makes every call a new job instance, so the same idBaixa can be
		// processed again after a completed run.
		jobParametersBuilder.addDate("data", new Date());
		return jobLauncher.run(processamentoSaneparBatchJob, jobParametersBuilder.toJobParameters());
	}
}

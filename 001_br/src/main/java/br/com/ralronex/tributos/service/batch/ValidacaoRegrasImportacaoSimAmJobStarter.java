/*
 * Launches the SIMAM import rule validation job for an entidade and a date range. The entidade
 * comes from the caller rather than from ContextService, and no running-execution check is made
 * before launching.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.tributos.util.DateUtils;

import java.time.LocalDate;
import java.util.Date;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Launches validaRegrasImportacaoSimamBatchJob for the entidade and the days of one month.
 */
@Service
public class ValidacaoRegrasImportacaoSimAmJobStarter {
	private final JobLauncher jobLauncher;
	private final Job validaRegrasImportacaoSimamBatchJob;

	public ValidacaoRegrasImportacaoSimAmJobStarter(JobLauncher jobLauncher,
													@Qualifier("validaRegrasImportacaoSimamBatchJob") Job validaRegrasImportacaoSimamBatchJob) {
		this.jobLauncher = jobLauncher;
		this.validaRegrasImportacaoSimamBatchJob = validaRegrasImportacaoSimamBatchJob;
	}

	public JobExecution startJob(Long entidade, LocalDate dataInicial, LocalDate dataFinal) throws Exception {
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		jobParametersBuilder.addLong("entidade", entidade);
		// The LocalDate bounds are converted to java.util.Date through DateUtils because date job
		// parameters take Date. The order of the two bounds is not checked here.
		jobParametersBuilder.addDate("dataInicial", DateUtils.localDateToDate(dataInicial));
		jobParametersBuilder.addDate("dataFinal", DateUtils.localDateToDate(dataFinal));
		// The launch time is separate from dataInicial and dataFinal, so the same range can be
		// validated again as a new instance.
		jobParametersBuilder.addDate("data", new Date());
		return jobLauncher.run(validaRegrasImportacaoSimamBatchJob, jobParametersBuilder.toJobParameters());
	}
}

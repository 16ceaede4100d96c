/*
 * Launches the Spring Batch job that generates carnês for one calculation. startJob first refuses
 * to start when a running execution of the same job type already has the same idCalculo. It then
 * loads the calculation and has CalculoLoteImpressaoItemService validate it. Only after that does
 * it build the parameters and hand them to the JobLauncher.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.service.CalculoLoteImpressaoItemService;
import br.com.ralronex.tributos.calculo.service.CalculoService;
import br.com.ralronex.tributos.domain.JobType;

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

@Service
public class CalculoGeracaoCarneJobStarter {
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job calculoGeracaoCarneBatchJob;
	private final CalculoLoteImpressaoItemService calculoLoteImpressaoItemService;
	private final CalculoService calculoService;

	public CalculoGeracaoCarneJobStarter(JobExplorer jobExplorer,
										 JobLauncher jobLauncher,
										 @Qualifier("calculoGeracaoCarneBatchJob") Job calculoGeracaoCarneBatchJob,
										CalculoLoteImpressaoItemService calculoLoteImpressaoItemService,
										CalculoService calculoService) {
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.calculoGeracaoCarneBatchJob = calculoGeracaoCarneBatchJob;
		this.calculoLoteImpressaoItemService = calculoLoteImpressaoItemService;
		this.calculoService = calculoService;
	}

	public JobExecution startJob(Long idCalculo, Boolean processarApenasCarneComErro) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
		// Only executions that are still running count, so a calculation whose earlier run
		// finished or failed can be started again.
		boolean existeJobComMesmosParametros = jobExplorer.findRunningJobExecutions(JobType.CALCULO_GERACAO_CARNE
				.getTipo()).stream()
				.anyMatch(jobExecution -> {
					// A running execution of this type with no idCalculo parameter gives null
					// here, and the equals call then throws a NullPointerException.
					Long parametroIdCalculo = jobExecution.getJobParameters().getLong("idCalculo");
					return parametroIdCalculo.equals(idCalculo);
				});
		if (existeJobComMesmosParametros) {
			throw new EloValidationException(String.format("A geração de carnê do cálculo %d já se encontra em processamento.", idCalculo));
		}
		// Loading and validation come after the duplicate check and before any parameter is built,
		// so a calculation that fails validation launches nothing.
		Calculo calculo = calculoService.findCalculoById(idCalculo);
		calculoLoteImpressaoItemService.validaGeracaoCarneBatch(calculo);
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		jobParametersBuilder.addLong("idCalculo", idCalculo);
		// The current timestamp makes each parameter set distinct, so relaunching the same
		// idCalculo creates a new job instance instead of raising
		// JobInstanceAlreadyCompleteException.
		jobParametersBuilder.addDate("data", new Date());
		// Stored as text: true becomes "true", and a null flag becomes the string "null".
		jobParametersBuilder.addString("processarApenasCarneComErro", String.valueOf(processarApenasCarneComErro));
		return jobLauncher.run(calculoGeracaoCarneBatchJob, jobParametersBuilder.toJobParameters());
	}
}

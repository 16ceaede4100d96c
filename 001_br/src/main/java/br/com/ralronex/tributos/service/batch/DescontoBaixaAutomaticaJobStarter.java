/*
 * Starts the discount job for one lote of payments, keyed by the entidade, exercicio and lote
 * carried in the DTO. Before launching, it checks running executions of both the discount job and
 * the automatic write-off job through existeJobEmAndamento, which compares parameters with
 * mesmoLote. A discount is therefore refused while either job runs for that lote. startJob
 * declares no checked exceptions and turns each launcher failure into an EloValidationException
 * with its own message.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteConcederDescontoDTO;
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
 * Launches concederDescontoBaixaAutomaticaBatchJob, which grants a discount to the payments of a lote paid
 * below or above the amount due by more than the configured tolerance. Refused while a write-off
 * or another discount of the same lote runs.
 */
@Service
public class DescontoBaixaAutomaticaJobStarter {
	private final JobExplorer jobExplorer;
	private final JobLauncher jobLauncher;
	private final Job concederDescontoBaixaAutomaticaBatchJob;

	public DescontoBaixaAutomaticaJobStarter(JobExplorer jobExplorer,
											 JobLauncher jobLauncher,
											 @Qualifier("concederDescontoBaixaAutomaticaBatchJob") Job concederDescontoBaixaAutomaticaBatchJob) {
		this.jobExplorer = jobExplorer;
		this.jobLauncher = jobLauncher;
		this.concederDescontoBaixaAutomaticaBatchJob = concederDescontoBaixaAutomaticaBatchJob;
	}

	public JobExecution startJob(PagamentoLoteConcederDescontoDTO dto) {
		// The short-circuit skips the write-off query when a discount run already matches.
		boolean existeJobEmAndamento = existeJobEmAndamento(JobType.CONCEDER_DESCONTO_BAIXA_AUTOMATICA, dto)
				|| existeJobEmAndamento(JobType.BAIXA_AUTOMATICA, dto);
		if (existeJobEmAndamento) {
			throw new EloValidationException("Este lote já se encontra em processamento.");
		}
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		jobParametersBuilder.addLong("entidade", dto.getEntidade());
		jobParametersBuilder.addLong("exercicio", dto.getExercicio());
		jobParametersBuilder.addLong("lote", dto.getLote());
		if (Objects.nonNull(dto.getObservacao())) {
			// The false flag makes observacao non-identifying, so the job receives it but it plays
			// no part in telling job instances apart. A null observacao is simply left out.
			jobParametersBuilder.addString("observacao", dto.getObservacao(), false);
		}
		jobParametersBuilder.addString("usuario", String.valueOf(SecurityUtils.getUserName()));
		// The launch time is identifying, so repeated requests for the same lote form new job
		// instances.
		jobParametersBuilder.addDate("data", new Date());
		try {
			return jobLauncher.run(concederDescontoBaixaAutomaticaBatchJob, jobParametersBuilder.toJobParameters());
		} catch (JobExecutionAlreadyRunningException exception) {
			throw new EloValidationException("Job de concessão de desconto da baixa automática já está sendo executado");
		} catch (JobRestartException exception) {
			throw new EloValidationException("Não foi possível reiniciar o Job de concessão de desconto da baixa automática");
		} catch (JobParametersInvalidException exception) {
			throw new EloValidationException("Parâmetros para o Job de concessão de desconto da baixa automática estão inválidos. Verifique!");
		} catch (JobInstanceAlreadyCompleteException exception) {
			throw new EloValidationException("O Job de concessão de desconto da baixa automática já foi concluído para estes parâmetros");
		}
	}

	/**
	 * Looks only at executions still running under the job name of the given JobType, so finished
	 * runs never block.
	 */
	private boolean existeJobEmAndamento(JobType jobType, PagamentoLoteConcederDescontoDTO dto) {
		return jobExplorer.findRunningJobExecutions(jobType.getTipo())
				.stream()
				.map(JobExecution::getJobParameters)
				.anyMatch(parametros -> mesmoLote(parametros, dto));
	}

	/**
	 * All three of entidade, exercicio and lote must match, and Objects.equals treats two nulls as
	 * equal.
	 */
	private static boolean mesmoLote(JobParameters parametros, PagamentoLoteConcederDescontoDTO dto) {
		return Objects.equals(parametros.getLong("entidade"), dto.getEntidade())
				&& Objects.equals(parametros.getLong("exercicio"), dto.getExercicio())
				&& Objects.equals(parametros.getLong("lote"), dto.getLote());
	}
}

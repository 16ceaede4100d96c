/*
 * Launches the manual notice-generation job for a Comunicado that the caller has already saved.
 * startJob first rejects the request if a running execution has the same entidade, exercicio and
 * idComunicado. It then builds parameters from that key, the notice kind and the filter text, and
 * runs the job. Nothing is saved here and no timestamp is added, so the same key, kind and filter
 * produce the same job parameters as an earlier launch.
 */
package br.com.ralronex.tributos.service.batch.comunicado;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.enums.comunicado.TipoComunicadoGeracaoManual;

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

@Service
public class ComunicadoManualJobStarter {
    @Qualifier("comunicadoManualBatchJob")
    private final Job comunicadoManualBatchJob;
    private final JobLauncher jobLauncher;
    private final JobExplorer jobExplorer;

    public ComunicadoManualJobStarter(@Qualifier("comunicadoManualBatchJob") Job comunicadoManualBatchJob,
                                      JobLauncher jobLauncher,
                                      JobExplorer jobExplorer) {
        this.comunicadoManualBatchJob = comunicadoManualBatchJob;
        this.jobLauncher = jobLauncher;
        this.jobExplorer = jobExplorer;
    }


    /**
     * The Comunicado must carry a complete key, because its three parts are both the duplicate
     * filter and the job parameters.
     */
    public JobExecution startJob(Comunicado comunicado, TipoComunicadoGeracaoManual tipoComunicado) {
        validaExecucaoDeJobComMesmosFiltros(comunicado);
        return start(buildJobParameters(comunicado, tipoComunicado));
    }

    /**
     * Objects.equals is used, so a running execution missing a parameter compares as null instead
     * of throwing. A request is blocked only when all three key parts match. For example, a
     * running job for idComunicado 7 does not block idComunicado 8 of the same entidade and
     * exercicio.
     */
    private void validaExecucaoDeJobComMesmosFiltros(Comunicado comunicado) {
        boolean existsJobNaoFinalizado = jobExplorer.findRunningJobExecutions(JobType.COMUNICADO_GERACAO_MANUAL.getTipo())
                .stream()
                .anyMatch(jobExecution ->
                        Objects.equals(jobExecution.getJobParameters().getLong("entidade"), comunicado.getId().getEntidade()) &&
                                Objects.equals(jobExecution.getJobParameters().getLong("exercicioComunicado"), comunicado.getId().getExercicio()) &&
                                Objects.equals(jobExecution.getJobParameters().getLong("idComunicado"), comunicado.getId().getIdComunicado()));

        if(existsJobNaoFinalizado) {
            throw new EloValidationException(
                    String.format("Já existe um job sendo executado com os parametro entidade: %s, exercicio: %s e idComunicado: %s",
                            comunicado.getId().getEntidade(), comunicado.getId().getExercicio(), comunicado.getId().getIdComunicado()));
        }
    }

    /**
     * tipoComunicado must not be null, since its toString() value is stored as the tipoComunicado
     * parameter.
     */
    private JobParameters buildJobParameters(Comunicado comunicado, TipoComunicadoGeracaoManual tipoComunicado) {
        JobParametersBuilder builder = new JobParametersBuilder();
        builder.addLong("entidade", comunicado.getId().getEntidade());
        builder.addLong("exercicioComunicado",comunicado.getId().getExercicio());
        builder.addLong("idComunicado", comunicado.getId().getIdComunicado());
        builder.addString("tipoComunicado", tipoComunicado.toString());
        builder.addString("filtroUtilizado", comunicado.getFiltroUtilizado());
        return builder.toJobParameters();
    }

    /**
     * Each checked Spring Batch exception from run is turned into an EloValidationException with
     * its own message, so startJob declares no checked exceptions.
     */
    private JobExecution start(final JobParameters parameters) {
        try {
            return jobLauncher.run(comunicadoManualBatchJob, parameters);
        } catch (JobExecutionAlreadyRunningException exception) {
            throw new EloValidationException("Job Geração de Comunicado Manual já está sendo executado");
        } catch (JobRestartException exception) {
            throw new EloValidationException("Não foi possível reiniciar o Job Geração de Comunicado Manual");
        } catch (JobParametersInvalidException exception) {
            throw new EloValidationException("Parâmetros para o Job Geração de Comunicado Manual está inválido. Verifique!");
        } catch (JobInstanceAlreadyCompleteException exception) {
            // Because the parameters have no timestamp, re-running a Comunicado with the same kind
            // and filter after a successful run lands here instead of starting again.
            throw new EloValidationException("Não é possível reiniciar o Job Geração de Comunicado Manual, pois foi concluído com sucesso");
        }
    }

}

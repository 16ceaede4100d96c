/*
 * Validates a protest-remessa request, persists a new remessa and launches the sending job with
 * that remessa's id. The checks run in order: empty request, then any running send, then
 * ProtestoService's validation of the chosen protestos. The remessa is created only after all of
 * them pass. Launch failures become EloValidationException in the private start helper, so
 * startJob declares no checked exceptions.
 */
package br.com.ralronex.tributos.service.batch.protesto;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessa;
import br.com.ralronex.tributos.dto.EnvioProtestoRemessaDTO;
import br.com.ralronex.tributos.service.ProtestoRemessaService;
import br.com.ralronex.tributos.service.ProtestoService;

import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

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
 * Creates the remessa and launches envioProtestoRemessaBatchJob, which turns each chosen protesto
 * into an item of the remessa and, after the items are saved, sends the remessa to the CRA
 * (EnvioProtestoRemessaBatchWriter reads "idProtestoRemessa"). The chosen protestos go comma
 * separated in "idsProtesto", once ProtestoService.validateProtestosParaEnvio accepts them. Only one
 * remessa is sent at a time.
 */
@Service
public class EnvioProtestoRemessaJobStarter {
    private final JobExplorer jobExplorer;
    private final JobLauncher jobLauncher;
    private final Job envioProtestoRemessaBatchJob;
    private final ProtestoRemessaService protestoRemessaService;
    private final ProtestoService protestoService;

    public EnvioProtestoRemessaJobStarter(JobExplorer jobExplorer,
                                          JobLauncher jobLauncher,
                                          @Qualifier("envioProtestoRemessaBatchJob") Job envioProtestoRemessaBatchJob,
                                          ProtestoRemessaService protestoRemessaService,
                                          ProtestoService protestoService) {
        this.jobExplorer = jobExplorer;
        this.jobLauncher = jobLauncher;
        this.envioProtestoRemessaBatchJob = envioProtestoRemessaBatchJob;
        this.protestoRemessaService = protestoRemessaService;
        this.protestoService = protestoService;
    }

    public JobExecution startJob(EnvioProtestoRemessaDTO envioProtestoRemessaDTO) {
        // A null DTO, a null list and an empty list are all rejected with the same message before
        // anything is queried.
        if (Objects.isNull(envioProtestoRemessaDTO) || Objects.isNull(envioProtestoRemessaDTO.getIdsProtesto())
                || envioProtestoRemessaDTO.getIdsProtesto().isEmpty()) {
            throw new EloValidationException("Informe os protestos a enviar na remessa.");
        }
        // Any running execution of this job type blocks, whatever its remessa or entidade, so
        // sends are serialised across all callers.
        if (!jobExplorer.findRunningJobExecutions(JobType.ENVIO_PROTESTO_REMESSA.getTipo()).isEmpty()) {
            throw new EloValidationException("Já existe uma remessa de protesto sendo enviada ao CRA. Aguarde a finalização.");
        }
        // Runs before createAndSave, so protestos that fail validation leave no remessa behind.
        protestoService.validateProtestosParaEnvio(envioProtestoRemessaDTO);
        // The saved remessa supplies the id, entidade and exercicio used below, so those values
        // come from the remessa and not from the request.
        ProtestoRemessa protestoRemessa = protestoRemessaService.createAndSave();
        JobParametersBuilder builder = new JobParametersBuilder();
        builder.addLong("idProtestoRemessa", protestoRemessa.getId());
        // Null ids are dropped and the rest are joined with commas, with no spaces and no
        // deduplication. For ids [3, null, 7, 3] the parameter is "3,7,3".
        builder.addString("idsProtesto", envioProtestoRemessaDTO.getIdsProtesto().stream()
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .collect(Collectors.joining(",")));
        builder.addLong("entidade", protestoRemessa.getEntidade());
        builder.addLong("exercicio", protestoRemessa.getExercicio());
        // The launch date keeps the parameter set unique, although the new remessa id already
        // differs on every call.
        builder.addDate("data", new Date());
        return start(builder.toJobParameters());
    }

    private JobExecution start(JobParameters parameters) {
        try {
            // Each catch replaces one launch exception with a fixed Portuguese validation message.
            // An already-running failure here comes from the launcher itself, after the type-wide
            // check at the top has passed.
            return jobLauncher.run(envioProtestoRemessaBatchJob, parameters);
        } catch (JobExecutionAlreadyRunningException exception) {
            throw new EloValidationException("Job Envio de Remessa de Protesto já está sendo executado");
        } catch (JobRestartException exception) {
            throw new EloValidationException("Não foi possível reiniciar o Job Envio de Remessa de Protesto");
        } catch (JobParametersInvalidException exception) {
            throw new EloValidationException("Parâmetros para o Job Envio de Remessa de Protesto estão inválidos. Verifique!");
        } catch (JobInstanceAlreadyCompleteException exception) {
            throw new EloValidationException("O Job Envio de Remessa de Protesto já foi concluído para estes parâmetros");
        }
    }
}

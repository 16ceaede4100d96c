/*
 * Keeps a Comunicado and the notification panel in step with a generation job. beforeJob finds the
 * Comunicado from three job parameters, links it to the execution, saves it and sends a STARTED
 * notification, keeping that notification's id in the execution context. afterJob reads the id
 * back, so the COMPLETED or FAILED notice goes to the same notification. Both callbacks rebuild
 * the key from the parameters, so the job must be launched with entidade, exercicioComunicado and
 * idComunicado.
 */
package br.com.ralronex.tributos.batch;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.ComunicadoId;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.repository.ComunicadoRepository;
import br.com.ralronex.tributos.service.NotificacaoService;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;
import org.springframework.stereotype.Component;

/**
 * Shared by the jobs that fill a Comunicado created by their starter (livro de dívida ativa,
 * consulta de débito, lote de CDA and simulação de cálculo). The Comunicado, keyed by the job
 * parameters entidade, exercicioComunicado and idComunicado, is linked to the execution before
 * any step runs, so its screen can follow the run; the start and the end are notified.
 */
@Component
@RequiredArgsConstructor
public class ComunicadoGeracaoJobListener extends JobExecutionListenerSupport {

    /**
     * Key of the execution-context entry that carries the start notification id from beforeJob to
     * afterJob.
     */
    private static final String ID_NOTIFICACAO = "idNotificacao";

    private final ComunicadoRepository comunicadoRepository;
    private final NotificacaoService notificacaoService;

    @Override
    public void beforeJob(JobExecution jobExecution) {
        super.beforeJob(jobExecution);

        final ComunicadoId id = getComunicadoId(jobExecution);
        // When no Comunicado has this key, the exception thrown here fails the execution before
        // any step runs.
        final Comunicado comunicado = comunicadoRepository.findById(id)
                .orElseThrow(() -> new EloValidationException(String.format(
                        "Não foi possível encontrar o comunicado com identificador: Entidade %d, Exercicio %d e idComunicado %d",
                        id.getEntidade(), id.getExercicio(), id.getIdComunicado())));

        // Saving the link before the step runs lets the Comunicado's screen show this execution
        // and its status while the run goes on.
        comunicado.setBatchJobExecutionComunicado(BatchJobExecution.of(jobExecution));
        comunicadoRepository.save(comunicado);

        final Optional<UUID> notificacaoId = notificacaoService.send(
                "Comunicado - Iniciada a geração",
                String.format("Iniciada a geração dos dados do comunicado %d/%d.", id.getIdComunicado(), id.getExercicio()),
                jobExecution,
                Optional.empty(),
                NotificationStatus.STARTED);

        // Stored as a String, or as null when send returned no id. afterJob reads it back with
        // getString.
        jobExecution.getExecutionContext().put(ID_NOTIFICACAO, notificacaoId.map(UUID::toString).orElse(null));
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        super.afterJob(jobExecution);

        final ComunicadoId id = getComunicadoId(jobExecution);
        // Absent when the start notification could not be sent; a new notification is then opened.
        final Optional<UUID> notificacaoId = Optional.ofNullable(jobExecution.getExecutionContext().getString(ID_NOTIFICACAO, null))
                .map(UUID::fromString);

        // Only COMPLETED and FAILED send a final notice; any other end status, such as STOPPED,
        // sends nothing.
        if (BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {
            notificacaoService.send(
                    "Comunicado - Geração concluída",
                    String.format("Concluída a geração dos dados do comunicado %d/%d.", id.getIdComunicado(), id.getExercicio()),
                    jobExecution,
                    notificacaoId,
                    NotificationStatus.COMPLETED);
        }

        if (BatchStatus.FAILED.equals(jobExecution.getStatus())) {
            notificacaoService.send(
                    "Comunicado - Erro na geração",
                    String.format("Não foi possível gerar os dados do comunicado %d/%d.", id.getIdComunicado(), id.getExercicio()),
                    jobExecution,
                    notificacaoId,
                    NotificationStatus.FAILED);
        }
    }

    /**
     * Example: the parameters entidade=1, exercicioComunicado=10 and idComunicado=7 give the key
     * that the messages show as comunicado 7/10.
     */
    private ComunicadoId getComunicadoId(JobExecution jobExecution) {
        return ComunicadoId.of(
                jobExecution.getJobParameters().getLong("entidade"),
                jobExecution.getJobParameters().getLong("exercicioComunicado"),
                jobExecution.getJobParameters().getLong("idComunicado"));
    }
}

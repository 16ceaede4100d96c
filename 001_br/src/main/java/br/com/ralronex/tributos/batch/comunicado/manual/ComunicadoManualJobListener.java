/*
 * beforeJob and afterJob share two things: the comunicado key, which getComunicadoId rebuilds from
 * the same three job parameters, and the start notification's id, kept as text in the job
 * execution context. beforeJob loads and links the comunicado, then sends the STARTED
 * notification. afterJob reads the id back, so the end notice goes to that same notification.
 */
package br.com.ralronex.tributos.batch.comunicado.manual;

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
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;
import org.springframework.stereotype.Component;

/**
 * Acompanha a geração manual de um comunicado (filtros por campos dinâmicos). O comunicado, já
 * criado por GerarComunicadoManualService e identificado pelos parâmetros entidade,
 * exercicioComunicado e idComunicado, é ligado à execução antes do step, para que a tela o
 * acompanhe; o início e o fim são avisados numa só notificação.
 */
@Component
@RequiredArgsConstructor
public class ComunicadoManualJobListener extends JobExecutionListenerSupport {

    /**
     * Key under which beforeJob leaves the notification id for afterJob in the job execution
     * context.
     */
    private static final String ID_NOTIFICACAO = "idNotificacao";

    private final ComunicadoRepository comunicadoRepository;
    private final NotificacaoService notificacaoService;

    @Override
    public void beforeJob(JobExecution jobExecution) {
        super.beforeJob(jobExecution);

        final ComunicadoId id = getComunicadoId(jobExecution);
        // If no comunicado matches the key, beforeJob throws EloValidationException before
        // creating the link or the notification.
        final Comunicado comunicado = comunicadoRepository.findById(id)
                .orElseThrow(() -> new EloValidationException(String.format(
                        "Não foi possível encontrar o comunicado com identificador: Entidade %d, Exercicio %d e idComunicado %d",
                        id.getEntidade(), id.getExercicio(), id.getIdComunicado())));

        comunicado.setBatchJobExecutionComunicado(BatchJobExecution.of(jobExecution));
        // Saved here, so the link is persisted before the step begins.
        comunicadoRepository.save(comunicado);

        // tipoComunicado is used only in the message text; if the parameter is absent, the message
        // prints null.
        final Optional<UUID> notificacaoId = notificacaoService.send(
                "Comunicado manual - Iniciada a geração",
                String.format("Iniciada a geração manual do comunicado %d/%d (%s).", id.getIdComunicado(), id.getExercicio(),
                        jobExecution.getJobParameters().getString("tipoComunicado")),
                jobExecution,
                Optional.empty(),
                NotificationStatus.STARTED);

        // Stored as a String, or null when send returned no id, because afterJob parses it back
        // with UUID.fromString.
        jobExecution.getExecutionContext().put(ID_NOTIFICACAO, notificacaoId.map(UUID::toString).orElse(null));
    }

    /**
     * Só COMPLETED e FAILED atualizam a notificação. Sem o id do início (envio que falhou), uma nova
     * é aberta.
     */
    @Override
    public void afterJob(JobExecution jobExecution) {
        super.afterJob(jobExecution);

        final ComunicadoId id = getComunicadoId(jobExecution);
        // A missing key and a stored null both end up as Optional.empty here.
        final Optional<UUID> notificacaoId = Optional.ofNullable(jobExecution.getExecutionContext().getString(ID_NOTIFICACAO, null))
                .map(UUID::fromString);

        if (BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {
            // Sums the written items over every step execution; for example, chunks of 500, 500
            // and 120 give 1120 cadastros.
            final int cadastros = jobExecution.getStepExecutions().stream()
                    .mapToInt(StepExecution::getWriteCount)
                    .sum();
            notificacaoService.send(
                    "Comunicado manual - Geração concluída",
                    String.format("Concluída a geração manual do comunicado %d/%d com %d cadastro(s).",
                            id.getIdComunicado(), id.getExercicio(), cadastros),
                    jobExecution,
                    notificacaoId,
                    NotificationStatus.COMPLETED);
        }

        if (BatchStatus.FAILED.equals(jobExecution.getStatus())) {
            notificacaoService.send(
                    "Comunicado manual - Erro na geração",
                    String.format("Não foi possível gerar manualmente o comunicado %d/%d.", id.getIdComunicado(), id.getExercicio()),
                    jobExecution,
                    notificacaoId,
                    NotificationStatus.FAILED);
        }
    }

    /**
     * All three parameters are read with getLong, so the launch must pass them as long parameters.
     */
    private ComunicadoId getComunicadoId(JobExecution jobExecution) {
        return ComunicadoId.of(
                jobExecution.getJobParameters().getLong("entidade"),
                jobExecution.getJobParameters().getLong("exercicioComunicado"),
                jobExecution.getJobParameters().getLong("idComunicado"));
    }
}

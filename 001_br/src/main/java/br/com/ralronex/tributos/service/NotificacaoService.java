/*
 * Builds user notifications about Spring Batch jobs and asynchronous tasks and hands them to the
 * outbox publisher. Both send overloads fill a NotificationDTO with an id, the user, a link
 * filtered to the job or task, the message texts and a status, then call publishNotification,
 * which picks the outbox action from whether the caller passed an id. Each send runs in a new
 * transaction of its own and turns any exception into a logged error and an empty Optional. The
 * returned id lets a caller pass it back later so the same notification is updated instead of a
 * new one being created.
 */
package br.com.ralronex.tributos.service;

import static java.util.Optional.ofNullable;

import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.lib.painel.dto.NotificationDTO;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.publisher.Publisher;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincrona;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.security.SecurityUtils;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.JobExecution;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class NotificacaoService {

    private final Publisher publisher;

    /**
     * REQUIRES_NEW suspends any transaction of the caller, so the publish is committed or rolled
     * back on its own.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<UUID> send(String title, String detail, JobExecution jobExecution, Optional<UUID> notificationId,
            NotificationStatus status) {

        try {
            // Reusing the caller's id makes the publish an update of that notification; without
            // one a fresh random id is used.
            UUID id = notificationId.orElse(UUID.randomUUID());
            // The link filters the task screen by the execution's job id, and a null detail falls
            // back to the title, so messageDetail is never null.
            NotificationDTO notification = NotificationDTO.builder()
                    .id(id)
                    .userId(SecurityUtils.getUserId())
                    .username(SecurityUtils.getUserAise())
                    .link(String.format("/tributos/tarefas?tipoFiltro=LOTE&filters==instanceId_Igual=%d",
                            jobExecution.getJobId()))
                    .modulo(Modulo.OXY_TRIBUTOS.toString())
                    .message(title)
                    .messageDetail(ofNullable(detail).orElse(title))
                    .status(status)
                    .type("Lote")
                    .build();

            // The original Optional is passed, not the resolved id, so the action reflects whether
            // the caller supplied an id.
            publishNotification(notificationId, notification);
            return Optional.of(id);
        } catch (Exception e) {
            // The error is swallowed, so the caller only sees an empty Optional and must not rely
            // on the notification having been sent.
            log.error("Erro ao notificar usuário: {}", e.getMessage(), e);
        }
        return Optional.empty();
    }

    /**
     * Same flow as the job overload, but the user comes from userSecurityDTO and the link filters
     * by task id; a null userSecurityDTO fails inside the try and ends in an empty result.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<UUID> send(String title, String detail, TarefaAssincrona tarefa,
            Optional<UUID> notificationId, UserSecurityDTO userSecurityDTO, NotificationStatus status) {

        try {
            UUID id = notificationId.orElse(UUID.randomUUID());
            NotificationDTO notification = NotificationDTO.builder()
                    .id(id)
                    .userId(ofNullable(userSecurityDTO.getUserId()).orElse(SecurityUtils.getUserId()))
                    .username(ofNullable(userSecurityDTO.getPreferredUsername()).orElse(SecurityUtils.getUserAise()))
                    .link(String.format("/tributos/tarefas?tipoFiltro=TAREFA&filters==id_Igual=%d",
                            tarefa.getId()))
                    .modulo(Modulo.OXY_TRIBUTOS.toString())
                    .message(title)
                    .messageDetail(ofNullable(detail).orElse(title))
                    .status(status)
                    .type("Tarefa")
                    .build();

            publishNotification(notificationId, notification);
            return Optional.of(id);
        } catch (Exception e) {
            log.error("Erro ao notificar usuário: {}", e.getMessage(), e);
        }
        return Optional.empty();
    }

    // A notificação já existente é atualizada; sem id, uma nova é criada
    private void publishNotification(Optional<UUID> notificationId, NotificationDTO notificationDTO) {
        // Present id means UPDATED, absent means CREATED.
        OutboxActions action = notificationId.isPresent() ? OutboxActions.UPDATED : OutboxActions.CREATED;
        publisher.publish(action, notificationDTO);
    }

}

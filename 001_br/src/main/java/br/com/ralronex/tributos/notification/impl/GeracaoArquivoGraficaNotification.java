package br.com.ralronex.tributos.notification.impl;

import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.lib.painel.dto.NotificationDTO;
import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.publisher.Publisher;
import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressao;
import br.com.ralronex.tributos.enums.NotificationStatus;
import br.com.ralronex.tributos.security.SecurityUtils;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Avisos, no painel do usuário, da geração do arquivo da gráfica de um lote de impressão. Todos os
 * avisos de um lote têm o mesmo id, então o andamento (percentual) substitui o aviso anterior e o
 * resultado final (sucesso ou erro) substitui o andamento.
 */
@Slf4j
@Component
public class GeracaoArquivoGraficaNotification {

    private static final String TIPO = "Arquivo Gráfica";

    private final Publisher publisher;
    /**
     * Lotes com aviso já publicado e ainda sem resultado final: os próximos avisos atualizam o mesmo.
     */
    private final Set<Long> lotesEmAndamento = ConcurrentHashMap.newKeySet();

    public GeracaoArquivoGraficaNotification(Publisher publisher) {
        this.publisher = publisher;
    }

    /**
     * Com PROGRESS a mensagem é o percentual concluído ("25"); com SUCCESS ou ERROR, o texto do
     * resultado. Uma falha ao publicar é registrada no log e não interrompe a geração.
     */
    public void notify(CalculoLoteImpressao calculoLoteImpressao, String mensagem, NotificationStatus status) {
        Long lote = calculoLoteImpressao.getId();
        try {
            boolean atualizacao = NotificationStatus.PROGRESS.equals(status)
                    ? !lotesEmAndamento.add(lote)
                    : lotesEmAndamento.remove(lote);

            NotificationDTO notification = NotificationDTO.builder()
                    .id(idNotificacao(lote))
                    .userId(SecurityUtils.getUserId())
                    .username(SecurityUtils.getUserAise())
                    .modulo(Modulo.OXY_TRIBUTOS.toString())
                    .message(String.format("Geração do arquivo da gráfica do lote %d", lote))
                    .messageDetail(NotificationStatus.PROGRESS.equals(status)
                            ? String.format("%s%% concluído", mensagem)
                            : mensagem)
                    .status(toPainel(status))
                    .type(TIPO)
                    .build();

            publisher.publish(atualizacao ? OutboxActions.UPDATED : OutboxActions.CREATED, notification);
        } catch (Exception e) {
            log.error("Erro ao notificar a geração do arquivo da gráfica do lote {}: {}", lote, e.getMessage(), e);
        }
    }

    private static UUID idNotificacao(Long lote) {
        return UUID.nameUUIDFromBytes(String.format("arquivo-grafica-lote-%d", lote).getBytes(StandardCharsets.UTF_8));
    }

    private static br.com.ralronex.lib.painel.dto.NotificationStatus toPainel(NotificationStatus status) {
        switch (status) {
            case PROGRESS:
                return br.com.ralronex.lib.painel.dto.NotificationStatus.PROGRESS;
            case SUCCESS:
                return br.com.ralronex.lib.painel.dto.NotificationStatus.SUCCESS;
            default:
                return br.com.ralronex.lib.painel.dto.NotificationStatus.ERROR;
        }
    }
}

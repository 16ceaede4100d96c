/*
 * Runs the atualização monetária of a parcelamento by posting the request to an AISE REST
 * endpoint, wrapped as a tracked asynchronous task. The async entry point first creates a task
 * execution and sends a STARTED notification, keeping the notification id. It then calls
 * generateAtualizacaoMonetaria, which logs in to AISE for a bearer token and posts JSON to the
 * configured base URL plus a fixed path. Whatever the outcome, the execution is closed as finished
 * or failed and a COMPLETED or FAILED notification is sent with the same notification id.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.tributos.config.HttpEntityFactory;
import br.com.ralronex.tributos.config.TributosProperties;
import br.com.ralronex.tributos.domain.parcelamento.AtualizacaoMonetaria;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincrona;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.parcelamento.AtualizacaoMonetariaDTO;
import br.com.ralronex.tributos.dto.parcelamento.AtualizacaoMonetariaResponseDTO;
import br.com.ralronex.tributos.exception.AtualizacaoMonetariaException;
import br.com.ralronex.tributos.service.ws.rest.AiseLoginServiceRest;
import br.com.ralronex.tributos.ws.domain.LoginRespostaRest;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
@Slf4j
public class AtualizacaoMonetariaService extends CrudService<AtualizacaoMonetaria, Long> {

    /**
     * Appended to the AISE ws base URL, so a base "B" yields
     * "B/datasnap/rest/tatualizacaomonetaria/GerarAtualizacao/".
     */
    private static final String URL_ATUALIZACAO_MONETARIA_AISE = "/datasnap/rest/tatualizacaomonetaria/GerarAtualizacao/";
    /**
     * One notification text for each status that notificaCliente sends; the map is immutable, and
     * any other status would give a null message.
     */
    private static final Map<NotificationStatus, String> messagesNotificacao = Map.of(
            NotificationStatus.STARTED, "Iniciado atualização monetária de parcelamento",
            NotificationStatus.COMPLETED, "Concluído atualização monetária de parcelamento",
            NotificationStatus.FAILED, "Atualização monetária de parcelamento falhou"
    );

    /**
     * The final fields are filled by the constructor that Lombok generates from them.
     */
    @Autowired
    private final AiseLoginServiceRest aiseLoginServiceRest;
    @Autowired
    private final RestTemplate restTemplate;
    @Autowired
    private final TributosProperties tributosProperties;
    @Autowired
    private final TarefaAssincronaService tarefaAssincronaService;
    @Autowired
    private final NotificacaoService notificacaoService;

    @Async
    @Transactional
    public void atualizaMonetariamenteParcelamanto(AtualizacaoMonetariaDTO request, UserSecurityDTO user) {
        log.debug("Preparando ambiente atualização monetária de parcelamento com os seguintes dados {}", request.toString());
        // The execution must exist first because notificaCliente reads its TarefaAssincrona.
        TarefaAssincronaExecucao tarefaEmExecucao = startTarefaAssincrona(request);
        // This id is passed to the closing notification so that it can refer to the same
        // notification as STARTED.
        Optional<UUID> idNotificacao = notificaInicioTarefaAssincrona(tarefaEmExecucao, user);
        try {
            log.debug("Iniciando atualização monetária de parcelamento");
            Long idReajuste = generateAtualizacaoMonetaria(request).getIdreajsute();
            log.debug("Parcelamento atualizado. Reajuste criado: {}", idReajuste);
            stopTarefaAssincrona(tarefaEmExecucao, idNotificacao, user, NotificationStatus.COMPLETED, null);
        } catch (Exception e) {
            log.error("Erro ao realizar rotina de atualização monetária de parcelamento.", e);
            stopTarefaAssincrona(tarefaEmExecucao, idNotificacao, user, NotificationStatus.FAILED, e);
        }
        log.debug("Finalizado rotina de atualização monetária de parcelamento");
    }

    /**
     * Public and synchronous, so it can also be called without task tracking. Failures inside
     * exchange (HTTP error status, connection, body mapping) are logged and rethrown as
     * AtualizacaoMonetariaException carrying only the original message. A login failure in
     * createHeaders happens before the try and propagates unchanged.
     */
    public AtualizacaoMonetariaResponseDTO generateAtualizacaoMonetaria(AtualizacaoMonetariaDTO atualizacaoMonetariaDTO) {
        var headers = createHeaders();
        try {
            ResponseEntity<AtualizacaoMonetariaResponseDTO> response = restTemplate.exchange(
                    getUrlAtualizacaoMonetariaAise(),
                    HttpMethod.POST,
                    HttpEntityFactory.createHttpEntity(atualizacaoMonetariaDTO, headers),
                    AtualizacaoMonetariaResponseDTO.class);

            // A response without a body returns null; the async caller then fails on getIdreajsute
            // and records FAILED.
            return response.getBody();
        } catch (Exception ex) {
            log.error("{} - {}", "Erro ao gerar atualização monetária", ex.getMessage(), ex);
            throw new AtualizacaoMonetariaException(ex.getMessage());
        }
    }

    /**
     * Logs in again on every call, then sends the returned id token as a Bearer Authorization
     * header with a JSON content type.
     */
    private HttpHeaders createHeaders() {
        LoginRespostaRest loginResponse = this.aiseLoginServiceRest.login();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", "Bearer " + loginResponse.getIdToken());
        return headers;
    }

    private String getUrlAtualizacaoMonetariaAise() {
        return tributosProperties.getAise().getWsBaseUrl() + URL_ATUALIZACAO_MONETARIA_AISE;
    }

    private TarefaAssincronaExecucao startTarefaAssincrona(AtualizacaoMonetariaDTO request) {
        return tarefaAssincronaService.createTarefaAssincronaAtualizacaoMonetariaDeParcelamento(request);
    }

    private Optional<UUID> notificaInicioTarefaAssincrona(TarefaAssincronaExecucao execucao, UserSecurityDTO user) {
        return notificaCliente(execucao, Optional.empty(), user, NotificationStatus.STARTED);
    }

    /**
     * On FAILED the exception must be present, since its message is stored; any other status
     * finishes the execution normally. The task is updated before the client is notified.
     */
    private void stopTarefaAssincrona(TarefaAssincronaExecucao execucao, Optional<UUID> idNotificacao, UserSecurityDTO user, NotificationStatus status, Exception exception) {
        if (status.equals(NotificationStatus.FAILED)) {
            tarefaAssincronaService.marcarExecucaoComErro(execucao, exception.getMessage());
        } else {
            tarefaAssincronaService.finalizarExecucao(execucao);
        }
        notificaCliente(execucao, idNotificacao, user, status);
    }

    /**
     * Returns whatever send returns, which for the STARTED call becomes the id reused when the
     * task stops.
     */
    private Optional<UUID> notificaCliente(TarefaAssincronaExecucao execucao, Optional<UUID> idNotificacao, UserSecurityDTO user, NotificationStatus status) {
        String titulo = "Atualização monetária de parcelamento";
        String message = messagesNotificacao.get(status);
        TarefaAssincrona tarefa = execucao.getTarefaAssincrona();
        return notificacaoService.send(titulo, message, tarefa, idNotificacao, user, status);
    }
}

/*
 * Builds the record of a débito query run and announces its start and end as notifications. In
 * beforeJob the filter JSON is parsed first, then a ConsultaDebito is persisted with entidade,
 * current time, usuario and a link to the execution. Next the default forma de pagamento is looked
 * up and a STARTED notification is sent, and the notification id, record, filter and forma are
 * stored in the execution context. In afterJob the notification id and record are read back from
 * that context, and a COMPLETED or FAILED notification is sent that refers to the start
 * notification.
 */
package br.com.ralronex.tributos.batch.consultadebito;

import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.tributos.domain.ConsultaDebito;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDTO;
import br.com.ralronex.tributos.exception.JobParameterSerializationException;
import br.com.ralronex.tributos.service.ConsultaDebitoBatchService;
import br.com.ralronex.tributos.service.FormaPagamentoService;
import br.com.ralronex.tributos.service.NotificacaoService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;
import org.springframework.stereotype.Component;

/**
 * Creates the ConsultaDebito of the run, linked to the execution (ConsultaDebitoBatchService.getFiltro
 * reads the filter back from its parameters), and puts in the job's execution context what
 * ConsultaDebitoBatchProcessor reads: "consultaDebito", "filtro" and "formaPagamentoPadrao".
 */
@Component
@RequiredArgsConstructor
public class ConsultaDebitoJobListener extends JobExecutionListenerSupport {

    /**
     * Execution-context key shared by beforeJob and afterJob; its value is put as a String (or
     * null) because afterJob reads it back with getString.
     */
    private static final String ID_NOTIFICACAO = "idNotificacao";
    /**
     * Execution-context key for the persisted ConsultaDebito; afterJob reads it with get and
     * checks its type, so a missing entry only blanks the id in the message.
     */
    private static final String CONSULTA_DEBITO = "consultaDebito";

    private final ConsultaDebitoBatchService consultaDebitoBatchService;
    private final FormaPagamentoService formaPagamentoService;
    private final NotificacaoService notificacaoService;
    private final ObjectMapper objectMapper;

    @Override
    public void beforeJob(JobExecution jobExecution) {
        super.beforeJob(jobExecution);

        // Parsed before anything is created, so a malformed "filtro" parameter fails the job with
        // JobParameterSerializationException before any record is saved or notification sent.
        final FiltroConsultaDebitoDTO filtro = getFiltro(jobExecution);

        ConsultaDebito consultaDebito = new ConsultaDebito();
        consultaDebito.setEntidade(jobExecution.getJobParameters().getLong("entidade"));
        consultaDebito.setDataConsulta(LocalDateTime.now());
        consultaDebito.setUsuario(jobExecution.getJobParameters().getString("usuario"));
        consultaDebito.setBatchJobExecution(BatchJobExecution.of(jobExecution));
        // Reassigned to the instance create returns, so the id formatted into the start message
        // and stored in the context is the persisted one.
        consultaDebito = consultaDebitoBatchService.create(consultaDebito);

        final FormaPagamento formaPagamentoPadrao = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());

        // The fourth argument is empty here, while afterJob passes the id returned by this call,
        // so the end notification refers to this start notification.
        final Optional<UUID> notificacaoId = notificacaoService.send(
                "Consulta de débitos iniciada",
                String.format("Iniciada a consulta de débitos %d.", consultaDebito.getId()),
                jobExecution,
                Optional.empty(),
                NotificationStatus.STARTED);

        // An empty Optional from send is stored as null; afterJob then turns that null back into
        // Optional.empty().
        jobExecution.getExecutionContext().put(ID_NOTIFICACAO, notificacaoId.map(UUID::toString).orElse(null));
        jobExecution.getExecutionContext().put(CONSULTA_DEBITO, consultaDebito);
        jobExecution.getExecutionContext().put("filtro", filtro);
        jobExecution.getExecutionContext().put("formaPagamentoPadrao", formaPagamentoPadrao);
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        super.afterJob(jobExecution);

        // getString with a null default returns null when beforeJob never put the key, for example
        // when it failed earlier, and ofNullable turns that into an empty Optional.
        final Optional<UUID> notificacaoId = Optional.ofNullable(jobExecution.getExecutionContext().getString(ID_NOTIFICACAO, null))
                .map(UUID::fromString);
        final Object consultaDebito = jobExecution.getExecutionContext().get(CONSULTA_DEBITO);
        // Falls back to an empty string, so the message still formats, e.g. "Concluída a consulta
        // de débitos ." when no record was stored.
        final String idConsulta = consultaDebito instanceof ConsultaDebito
                ? String.valueOf(((ConsultaDebito) consultaDebito).getId()) : "";

        // Only COMPLETED and FAILED send a notification; any other end status, such as STOPPED,
        // sends nothing.
        if (BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {
            notificacaoService.send(
                    "Consulta de débitos concluída",
                    String.format("Concluída a consulta de débitos %s.", idConsulta),
                    jobExecution,
                    notificacaoId,
                    NotificationStatus.COMPLETED);
        }

        if (BatchStatus.FAILED.equals(jobExecution.getStatus())) {
            notificacaoService.send(
                    "Erro na consulta de débitos",
                    String.format("Não foi possível concluir a consulta de débitos %s.", idConsulta),
                    jobExecution,
                    notificacaoId,
                    NotificationStatus.FAILED);
        }
    }

    /**
     * Reads the "filtro" job parameter as JSON into the DTO, wrapping Jackson's IOException so the
     * caller gets the job's own serialization exception.
     */
    private FiltroConsultaDebitoDTO getFiltro(JobExecution jobExecution) {
        try {
            return objectMapper.readValue(jobExecution.getJobParameters().getString("filtro"), FiltroConsultaDebitoDTO.class);
        } catch (IOException e) {
            throw new JobParameterSerializationException("Erro ao deserializar o filtro no parametro do job", e);
        }
    }
}

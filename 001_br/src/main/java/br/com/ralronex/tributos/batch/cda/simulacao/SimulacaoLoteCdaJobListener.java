package br.com.ralronex.tributos.batch.cda.simulacao;

import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.domain.documento.cda.SituacaoLoteCda;
import br.com.ralronex.tributos.repository.documento.cda.LoteCdaRepository;
import br.com.ralronex.tributos.service.NotificacaoService;
import br.com.ralronex.tributos.util.DateUtils;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;
import org.springframework.stereotype.Component;

/**
 * Records this execution on the lot and sets the lot's situation when the job ends. It also sends
 * start and end notifications, and the end notification refers back to the start one by id.
 */
@Component
@AllArgsConstructor
public class SimulacaoLoteCdaJobListener extends JobExecutionListenerSupport {

    private static final String DATA                = "data";
    private static final String JOB_TYPE            = "jobType";
    private static final String ID_LOTE             = "idLote";
    private static final String ID_NOTIFICACAO      = "idNotificacao";
    private static final String SIMULACAO_LOTE_CDA  = JobType.SIMULACAO_LOTE_CDA.getTipo();

    private final NotificacaoService    notificacaoService;
    private final LoteCdaRepository     loteCdaRepository;

    @Override
    public void beforeJob(JobExecution jobExecution) {
        super.beforeJob(jobExecution);

        var idLote = jobExecution.getJobParameters().getLong(ID_LOTE);

        var lote = loteCdaRepository.findOne(idLote);

        // Links this execution to the lot before any step runs.
        lote.setBatchJobExecutionSimulacao(BatchJobExecution.of(jobExecution));

        loteCdaRepository.save(lote);

        final LocalDate data = DateUtils.dateToLocalDate(
                Objects.requireNonNull(jobExecution.getJobParameters().getDate(DATA)));

        final Optional<UUID> notificacaoId = notificacaoService.send(
                "CDA - Inicianda a simulação do lote",
                String.format("Iniciada a geração de dados da simulação do lote de certidão de dívida ativa - %s", data.toString()),
                jobExecution,
                Optional.empty(),
                NotificationStatus.STARTED
        );

        // Stored as a string, or null when send returned empty, so afterJob can refer back to the
        // same notification. afterJob parses it again with UUID.fromString.
        jobExecution.getExecutionContext().put(ID_NOTIFICACAO, notificacaoId.map(UUID::toString).orElse(null));
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        super.afterJob(jobExecution);

        final String notificacaoIdTexto = jobExecution.getExecutionContext().getString(ID_NOTIFICACAO, null);
        final UUID notificacaoId = notificacaoIdTexto == null ? null : UUID.fromString(notificacaoIdTexto);
        final LocalDate data = DateUtils.dateToLocalDate(Objects.requireNonNull(
                        jobExecution.getJobParameters().getDate(DATA)));

        // Order matters here. Failed steps must be folded into the job status first, because
        // onCompleted and onFailed decide by that status. onFailed sets ERRO_SIMULACAO for a
        // job that did not complete.
        onHavingFailedSteps(jobExecution);
        onCompleted(jobExecution, notificacaoId, data);
        onFailed(jobExecution, notificacaoId, data);
    }


    /**
     * Marca um job como falho, caso algum step tenha falhado e o job não.
     *
     * @param jobExecution que será verificado
     */
    private void onHavingFailedSteps(JobExecution jobExecution) {
        // Each failed step copies its status, exit status and exceptions onto the job. When
        // several steps failed, the last one's exit status is kept.
        jobExecution.getStepExecutions().stream()
                .filter(stepExecution -> BatchStatus.FAILED.equals(stepExecution.getStatus()))
                .forEach(stepExecution -> {
                    jobExecution.setStatus(stepExecution.getStatus());
                    jobExecution.setExitStatus(stepExecution.getExitStatus());
                    stepExecution.getFailureExceptions()
                            .forEach(jobExecution::addFailureException);
                });
    }

    /**
     * Marca a simulação do lote de CDA como gerada e envia a notificação informando que foi concluída com sucesso.
     *
     * @param jobExecution que será enviado junto com a notificação.
     * @param notificacaoId id da notificação anterior.
     * @param data data utilizada nos textos das notificações.
     *
     */
    private void onCompleted(JobExecution jobExecution, UUID notificacaoId, LocalDate data) {

        var idLote = jobExecution.getJobParameters().getLong(ID_LOTE);

        var lote = loteCdaRepository.findOne(idLote);

        // This is set only when the job completed, as is the notification below.
        if (BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {
            lote.setSituacao(SituacaoLoteCda.SIMULACAO_GERADA);

            loteCdaRepository.save(lote);
        }

        if (BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {
            notificacaoService.send(
                    "CDA - Simulação do lote concluída",
                    String.format("Concluída a geração de dados da simulação do lote de certidão de dívida ativa - %s", data.toString()),
                    jobExecution,
                    Optional.ofNullable(notificacaoId),
                    NotificationStatus.COMPLETED
            );
        }
    }

    /**
     * Envia a notificação informando que a simulação do lote de CDA falhou.
     *
     * @param jobExecution que será enviado junto com a notificação.
     * @param notificacaoId id da notificação anterior.
     * @param data data utilizada nos textos das notificações.
     */
    private void onFailed(JobExecution jobExecution, UUID notificacaoId, LocalDate data) {
        if (!BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {

            var idLote = jobExecution.getJobParameters().getLong(ID_LOTE);

            var lote = loteCdaRepository.findOne(idLote);

            lote.setSituacao(SituacaoLoteCda.ERRO_SIMULACAO);

            loteCdaRepository.save(lote);
            
            notificacaoService.send(
                    "CDA - Erro na simulação do lote",
                    String.format("Não foi possível gerar os dados da simulação do lote de certidão de dívida ativa - %s", data.toString()),
                    jobExecution,
                    Optional.ofNullable(notificacaoId),
                    NotificationStatus.FAILED
            );

        }
    }
}

/*
 * Checks and closes the job that generates debts for one calculo. beforeJob accepts only a calculo
 * in GERANDO_DEBITO or ERRO_GERACAO_DEBITO and records in the context that the check passed. It
 * then sends a start notification, validates the calculo's launch date, sets GERANDO_DEBITO, links
 * the execution and saves. afterJob treats COMPLETED as success and every other status as failure,
 * and it reuses the notification id stored by beforeJob.
 */
package br.com.ralronex.tributos.batch.geracaodebitocalculo;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.SituacaoCalculo;
import br.com.ralronex.tributos.calculo.service.CalculoService;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.service.NotificacaoService;
import br.com.ralronex.tributos.service.ValidaDataMovimentacaoService;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class GeracaoDebitoCalculoJobListener extends JobExecutionListenerSupport {

    /**
     * Job parameter keys. Both listener methods read idCalculo, and only beforeJob reads entidade.
     */
    private static final String ID_CALCULO = "idCalculo";
    private static final String ENTIDADE = "entidade";

    private static final String ID_NOTIFICACAO = "idNotificacao";

    /**
     * Context flag written only after the situação check passes. Its presence is the sole
     * condition afterJob uses before marking an error.
     */
    private static final String SITUACAO_VALIDADA = "situacaoValidada";

    private final NotificacaoService notificacaoService;
    private final CalculoService calculoService;
    private final ValidaDataMovimentacaoService validaDataMovimentacaoService;

    @Override
    public void beforeJob(JobExecution jobExecution) {
        super.beforeJob(jobExecution);

        Long idCalculo = jobExecution.getJobParameters().getLong(ID_CALCULO);
        Long entidade = jobExecution.getJobParameters().getLong(ENTIDADE);

        Calculo calculo = calculoService.findOne(idCalculo);

        if (!SituacaoCalculo.GERANDO_DEBITO.equals(calculo.getSituacao())
                && !SituacaoCalculo.ERRO_GERACAO_DEBITO.equals(calculo.getSituacao())) {
            throw new EloValidationException(String
                    .format("Não é possível processar a geração de débitos para cálculo com a situação \"%s\".",
                            calculo.getSituacao().getDescricao()));
        }
        // The flag is written before the notification and the date validation. So if validaMesEDia
        // throws, afterJob still marks ERRO_GERACAO_DEBITO and the calculo can be run again.
        jobExecution.getExecutionContext().put(SITUACAO_VALIDADA, Boolean.TRUE);

        Optional<UUID> notificacaoId = notificacaoService.send(
                String.format("Iniciada a geração de débitos do cálculo %d.", idCalculo), null, jobExecution,
                Optional.empty(), NotificationStatus.STARTED);

        jobExecution.getExecutionContext().put(ID_NOTIFICACAO, notificacaoId.map(UUID::toString).orElse(null));

        // The date checked is the calculo's dataLancamento, not the current date, and it is
        // checked against the entidade job parameter.
        validaDataMovimentacaoService.validaMesEDia(entidade, calculo.getDataLancamento());

        // The situação is set here even when it is already GERANDO_DEBITO. A rerun from
        // ERRO_GERACAO_DEBITO moves the calculo back to GERANDO_DEBITO.
        calculo.setSituacao(SituacaoCalculo.GERANDO_DEBITO);
        calculo.setBatchJobExecutionDebito(BatchJobExecution.of(jobExecution));
        calculoService.save(calculo, null);
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        super.afterJob(jobExecution);

        Long idCalculo = jobExecution.getJobParameters().getLong(ID_CALCULO);

        // getString with a null default turns a missing key or stored null into an empty Optional.
        Optional<UUID> notificacaoId = Optional
                .ofNullable(jobExecution.getExecutionContext().getString(ID_NOTIFICACAO, null))
                .map(UUID::fromString);

        if (BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {
            // On success the situação is not set directly. The service decides, from the state of
            // every consistent cadastro, whether the calculo counts as having its debts generated.
            calculoService.updateSituacaoDebitoGeradoSeTodosCadastrosConsistentesComDebito(idCalculo);

            notificacaoService.send(
                    String.format("Finalizada a geração de débitos do cálculo %d com sucesso.", idCalculo), null,
                    jobExecution, notificacaoId, NotificationStatus.COMPLETED);

        } else {
            // Marking ERRO_GERACAO_DEBITO leaves the cálculo in a situação that beforeJob accepts
            // for a new run. A cálculo that beforeJob refused keeps its situação.
            if (jobExecution.getExecutionContext().containsKey(SITUACAO_VALIDADA)) {
                calculoService.updateSituacaoCalculo(idCalculo, SituacaoCalculo.ERRO_GERACAO_DEBITO);
            }

            notificacaoService.send(String.format("Ocorreu um erro na geração de débitos do cálculo %d.", idCalculo),
                    null, jobExecution, notificacaoId, NotificationStatus.FAILED);
        }
    }

}

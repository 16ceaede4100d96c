/*
 * Sets the cálculo's state before the step and after it. beforeJob loads and saves the cálculo,
 * sends a STARTED notification and keeps that notification's id in the job execution context.
 * afterJob reads the id back, so the COMPLETED or FAILED message it sends goes to the same
 * notification. The final situação comes from the job's BatchStatus and, after a completed run,
 * from whether each cadastro in the cálculo's lots has a numeroCarne.
 */
package br.com.ralronex.tributos.batch.calculoloteimpressaogeracaocarne;

import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.SituacaoCalculo;
import br.com.ralronex.tributos.calculo.repository.CalculoLoteImpressaoItemRepository;
import br.com.ralronex.tributos.calculo.service.CalculoService;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.service.NotificacaoService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;
import org.springframework.stereotype.Component;

/**
 * Puts the cálculo in GERANDO_CARNE and links it to the execution before the step runs
 * (CalculoLoteImpressaoItemService.validaSituacaoCalculo reads that execution's status). At the end
 * the cálculo becomes CARNE_GERADO when every cadastro in its print lots has a carnê, or
 * ERRO_GERACAO_CARNE otherwise, from which the generation can be started again.
 */
@Component
@RequiredArgsConstructor
public class CalculoGeracaoCarneJobListener extends JobExecutionListenerSupport {

    private static final String ID_CALCULO = "idCalculo";
    /**
     * Key in the job execution context that carries the notification id, as text or null, from
     * beforeJob to afterJob.
     */
    private static final String ID_NOTIFICACAO = "idNotificacao";

    private final NotificacaoService notificacaoService;
    private final CalculoService calculoService;
    private final CalculoLoteImpressaoItemRepository calculoLoteImpressaoItemRepository;

    @Override
    public void beforeJob(JobExecution jobExecution) {
        super.beforeJob(jobExecution);

        Long idCalculo = jobExecution.getJobParameters().getLong(ID_CALCULO);
        Calculo calculo = calculoService.findCalculoById(idCalculo);

        calculo.setSituacao(SituacaoCalculo.GERANDO_CARNE);
        calculo.setBatchJobExecutionCarne(BatchJobExecution.of(jobExecution));
        // The save happens in beforeJob, before any item is read, so the new situação and the
        // execution link are in place for the whole step.
        calculoService.save(calculo, null);

        Optional<UUID> notificacaoId = notificacaoService.send(
                String.format("Iniciada a geração dos carnês do cálculo %d.", idCalculo), null, jobExecution,
                Optional.empty(), NotificationStatus.STARTED);

        // The UUID is stored as its string. When send returns empty, null is stored, and afterJob
        // then turns it back into Optional.empty.
        jobExecution.getExecutionContext().put(ID_NOTIFICACAO, notificacaoId.map(UUID::toString).orElse(null));
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        super.afterJob(jobExecution);

        Long idCalculo = jobExecution.getJobParameters().getLong(ID_CALCULO);
        // Undoes the conversion from beforeJob. With no stored value, the later notifications are
        // sent with Optional.empty.
        Optional<UUID> notificacaoId = Optional.ofNullable(jobExecution.getExecutionContext().getString(ID_NOTIFICACAO, null))
                .map(UUID::fromString);

        // Every status other than COMPLETED, such as FAILED or STOPPED, goes straight to
        // ERRO_GERACAO_CARNE without looking at the carnês.
        if (BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {
            // Completion alone does not decide the outcome, because an item can end in ERRO
            // without failing the job. Example: three cadastros, one with a null numeroCarne,
            // gives false, so the result is ERRO_GERACAO_CARNE with FAILED. allMatch over an empty
            // list is true, so a cálculo with no cadastro in any lot ends CARNE_GERADO.
            boolean todosCarnesGerados = calculoLoteImpressaoItemRepository.findAllCalculoCadastroInAnyLoteByCalculoId(idCalculo)
                    .stream()
                    .allMatch(cadastro -> Objects.nonNull(cadastro.getNumeroCarne()));

            if (todosCarnesGerados) {
                calculoService.updateSituacaoCalculo(idCalculo, SituacaoCalculo.CARNE_GERADO);
                notificacaoService.send(
                        String.format("Finalizada a geração dos carnês do cálculo %d com sucesso.", idCalculo), null,
                        jobExecution, notificacaoId, NotificationStatus.COMPLETED);
            } else {
                calculoService.updateSituacaoCalculo(idCalculo, SituacaoCalculo.ERRO_GERACAO_CARNE);
                notificacaoService.send(
                        String.format("Finalizada a geração dos carnês do cálculo %d com carnês não gerados.", idCalculo),
                        null, jobExecution, notificacaoId, NotificationStatus.FAILED);
            }
        } else {
            calculoService.updateSituacaoCalculo(idCalculo, SituacaoCalculo.ERRO_GERACAO_CARNE);
            notificacaoService.send(String.format("Ocorreu um erro na geração dos carnês do cálculo %d.", idCalculo),
                    null, jobExecution, notificacaoId, NotificationStatus.FAILED);
        }
    }
}

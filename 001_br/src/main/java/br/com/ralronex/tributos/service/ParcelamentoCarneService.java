/*
 * Generates the payment booklet slips of an installment plan on a background thread. It reports
 * progress through an async-task execution record and user notifications. The async method sends a
 * STARTED notification, hands the requested installment range to CarneService, then finalizes the
 * execution and sends COMPLETED. Any exception thrown inside the try instead marks the execution
 * with the error message and sends FAILED. The UUID returned by the first notification is passed
 * to the later ones, linking them together. A separate lookup reads the stored booklet rows by key
 * and installment range.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.tributos.domain.ParcelamentoCarne;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.parcelamento.ImpressaoBoletoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoParcelasDTO;
import br.com.ralronex.tributos.repository.ParcelamentoCarneRepository;
import br.com.ralronex.tributos.security.SecurityUtils;

import com.google.common.base.Stopwatch;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ParcelamentoCarneService {

    private final TarefaAssincronaService tarefaAssincronaService;
    private final NotificacaoService notificacaoService;
    private final CarneService carneService;
    private final ParcelamentoCarneRepository parcelamentoCarneRepository;

    @Async
    public void gerarBoletoCarneAsync(ImpressaoBoletoParcelamentoDTO request, List<ParcelamentoDebitoParcelasDTO> parcelas,
                                      String chave, TarefaAssincronaExecucao execucao, Long parcelaInicial, Long parcelaFinal) {

        // The task id and the user are read once, before any work, and reused by all three
        // notifications.
        Long tarefa = execucao.getTarefaAssincrona().getId();
        UserSecurityDTO userSecurityDTO = SecurityUtils.getUserSecurityDTO();


        // This notification is sent before the try block, so an exception thrown here is not
        // caught by the handler below and the execution is not marked with an error.
        Optional<UUID> notificacaoID = notificacaoService.send("Iniciada geração do carnê de Parcelamento",
                String.format("Iniciada a geração do carnê do parcelamento da tarefa %s", tarefa),
                execucao.getTarefaAssincrona(), Optional.empty(), userSecurityDTO, NotificationStatus.STARTED);

        try {
            Stopwatch stopwatch = Stopwatch.createStarted();

            // The installment bounds are passed through unchanged, and CarneService is the one
            // that applies them.
            carneService.gerarBoletoCarne(request, parcelas, chave, parcelaInicial, parcelaFinal);

            // The execution is finalized only after generation returns without throwing.
            tarefaAssincronaService.finalizarExecucao(execucao);

            notificacaoService.send("Finalizada geração do carnê de Parcelamento",
                    String.format("Finalizada com sucesso a geração do carnê para o parcelamento da tarefa %s", tarefa),
                    execucao.getTarefaAssincrona(), notificacaoID, userSecurityDTO, NotificationStatus.COMPLETED);

            // The elapsed time is logged only on success, and it includes finalization and the
            // completion notification, not just generation.
            stopwatch.stop();
            log.info(String.format("Fim da geracao de boleto: %s", stopwatch));
        } catch (Exception e) {
            // e.getMessage() may be null for exceptions created without a message; that value is
            // stored as the error text as it is.
            tarefaAssincronaService.marcarExecucaoComErro(execucao, e.getMessage());
            log.error("Erro ao gerar o carnê para o parcelamento", e);

            notificacaoService.send("Finalizada geração do carnê de Parcelamento",
                    String.format("Ocorreu um erro na geração do carnê para o parcelamento tarefa %s", tarefa),
                    execucao.getTarefaAssincrona(), notificacaoID, userSecurityDTO, NotificationStatus.FAILED);
        }
    }

    /**
     * Delegates to the repository with the same key and installment range that were given to
     * generation.
     */
    public List<ParcelamentoCarne> getByChaveAndParcela(String chave, Long parcelaInicial, Long parcelaFinal) {
        return parcelamentoCarneRepository.getByChaveAndParcela(chave, parcelaInicial, parcelaFinal);
    }

}

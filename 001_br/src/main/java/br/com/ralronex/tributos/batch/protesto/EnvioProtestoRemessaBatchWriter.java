/*
 * Saves the protest remittance items from each chunk. Once the step ends without failure, it loads
 * the remittance named by the idProtestoRemessa job parameter and sends it through
 * IntegracaoProtestoCraService. The CRA return report sets the step result: an error on the whole
 * send, or any comarca whose records are not OK, marks the step FAILED with a description built
 * from the report, and any exception does the same. Being step-scoped, one instance exists per
 * step execution.
 */
package br.com.ralronex.tributos.batch.protesto;

import br.com.ralronex.tributos.domain.protesto.ProtestoRemessa;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessaItem;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraComarcaRetornoDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraRelatorioRetornoDTO;
import br.com.ralronex.tributos.service.ProtestoRemessaItemService;
import br.com.ralronex.tributos.service.ProtestoRemessaService;
import br.com.ralronex.tributos.service.integracaoprotestocra.IntegracaoProtestoCraService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.AfterStep;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@StepScope
@Slf4j
public class EnvioProtestoRemessaBatchWriter implements ItemWriter<ProtestoRemessaItem> {

    /**
     * Job parameter key read in both beforeStep and afterStep; the job must be launched with it as
     * a Long parameter.
     */
    private static final String ID_PROTESTO_REMESSA = "idProtestoRemessa";

    private final ProtestoRemessaItemService protestoRemessaItemService;

    private final ProtestoRemessaService protestoRemessaService;

    private final IntegracaoProtestoCraService integracaoProtestoCraService;


    /**
     * Set in beforeStep and used only by the log line in write; it stays null when the parameter
     * is absent.
     */
    private Long idRemessa;

    @BeforeStep
    void beforeStep(StepExecution stepExecution) {
        idRemessa = stepExecution.getJobParameters().getLong(ID_PROTESTO_REMESSA);
    }

    @Override
    public void write(List<? extends ProtestoRemessaItem> items) throws Exception {
        log.debug("Salvando itens da remessa de protesto para a remessa com id {}", idRemessa);
        // The cast only changes the list's generic view to fit the service's
        // List<ProtestoRemessaItem> signature; the whole chunk is saved in one call.
        protestoRemessaItemService.saveAll((List<ProtestoRemessaItem>) items);
    }

    /**
     * Runs after the last chunk, so every item saved by write is stored before the remittance is
     * loaded and sent; the returned value becomes the step's exit status.
     */
    @AfterStep
    public ExitStatus afterStep(StepExecution stepExecution) {
        // A step that already failed keeps its current exit status and nothing is sent to the CRA.
        if (stepExecution.getStatus().isUnsuccessful()) {
            return stepExecution.getExitStatus();
        }
        try {
            Long idProtestoRemessa = stepExecution.getJobParameters().getLong(ID_PROTESTO_REMESSA);
            ProtestoRemessa protestoRemessa = protestoRemessaService.findOne(idProtestoRemessa);

            log.debug("Iniciando geração do XML e envio da remessa com id {} para o CRA", idProtestoRemessa);
            CraRelatorioRetornoDTO craRelatorioRetornoDTO = integracaoProtestoCraService.enviarRemessa(protestoRemessa);

            // A send-level error stops here with file name, occurrence code and occurrence text in
            // the description; comarca results are not checked then.
            if (craRelatorioRetornoDTO.isEnvioComErro()){
                stepExecution.setStatus(BatchStatus.FAILED);
                stepExecution
                        .setExitStatus(
                                ExitStatus.FAILED.addExitDescription(
                                        "Falha ao enviar remessa para o CRA: \n" +
                                        "Nome do Arquivo: " + craRelatorioRetornoDTO.getNomeArquivo() + "\n" +
                                        "Código da Ocorrência: " + craRelatorioRetornoDTO.getCodigo() + "\n" +
                                        "Ocorrência: " + craRelatorioRetornoDTO.getOcorrencia() + "\n"
                                )
                        );

                return stepExecution.getExitStatus();
            }

            // allMatch is true on an empty stream, so a report with no comarcas counts as having
            // none in error.
            boolean hasComarcaComErro = !craRelatorioRetornoDTO.getComarcas()
                    .stream()
                    .allMatch(CraComarcaRetornoDTO::isRegistrosOk);

            if (hasComarcaComErro) {
                StringBuilder failedDescription = new StringBuilder("Falha ao enviar remessa para o CRA: \n");

                // Appends one code and occurrence pair per comarca whose records are not OK; two
                // failing comarcas give the header plus four lines.
                craRelatorioRetornoDTO.getComarcas()
                        .stream()
                        .filter(comarca -> !comarca.isRegistrosOk())
                        .forEach(comarca -> {
                            failedDescription.append("Código da Ocorrência: ").append(comarca.getCodigo()).append("\n")
                                    .append("Ocorrência: ").append(comarca.getOcorrencia()).append("\n");
                        });

                stepExecution.setStatus(BatchStatus.FAILED);
                stepExecution
                        .setExitStatus(
                                ExitStatus.FAILED.addExitDescription(failedDescription.toString()));

                return stepExecution.getExitStatus();

            }

            // Reached only when both checks passed, so the two error flags logged here are false.
            log.debug("Verificação de erros no relatório de retorno do CRA. Nome do Arquivo: {}, Código: {}, Ocorrência: {}, Envio com Erro: {}, Comarca com Erro: {}",
                    craRelatorioRetornoDTO.getNomeArquivo(),
                    craRelatorioRetornoDTO.getCodigo(),
                    craRelatorioRetornoDTO.getOcorrencia(),
                    craRelatorioRetornoDTO.isEnvioComErro(),
                    hasComarcaComErro);

            return ExitStatus.COMPLETED;
        }catch (Exception e){
            stepExecution.setStatus(BatchStatus.FAILED);
            stepExecution.setExitStatus(ExitStatus.FAILED.addExitDescription(e));
            return stepExecution.getExitStatus();
        }
    }

}

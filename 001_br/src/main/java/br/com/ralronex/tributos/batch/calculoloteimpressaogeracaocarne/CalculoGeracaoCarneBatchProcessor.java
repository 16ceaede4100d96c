/*
 * Turns print-batch item ids into generated carnê results inside a Spring Batch step, and skips
 * items whose registry already holds a carnê. The step-scoped instance loads the
 * surcharge-calculation lists once in beforeStep and reuses them for every item, so process relies
 * on beforeStep having run first. For each id, process looks up the item, checks the three carnê
 * fields, logs progress and hands generation to the item service.
 */
package br.com.ralronex.tributos.batch.calculoloteimpressaogeracaocarne;

import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressaoItem;
import br.com.ralronex.tributos.calculo.dto.CalculoLoteImpressaoItemDTO;
import br.com.ralronex.tributos.calculo.service.CalculoLoteImpressaoItemService;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class CalculoGeracaoCarneBatchProcessor implements ItemProcessor<Long, CalculoLoteImpressaoItemDTO> {

    private static final Logger     LOGGER = LoggerFactory.getLogger(CalculoGeracaoCarneBatchProcessor.class);

    private StepExecution           stepExecution;

    private CalculoLoteImpressaoItemService calculoLoteImpressaoItemService;
    private CalculoAcrescimoService calculoAcrescimoService;
    /**
     * Built once per step in beforeStep and passed to every gerarCarneBatch call; it stays null
     * until beforeStep runs.
     */
    private ListasNecessariasCalculaAcrescimoDTO parametrosCalculoAcrescimo;

    public CalculoGeracaoCarneBatchProcessor(CalculoLoteImpressaoItemService calculoLoteImpressaoItemService,
                                             CalculoAcrescimoService calculoAcrescimoService) {
        this.calculoLoteImpressaoItemService = calculoLoteImpressaoItemService;
        this.calculoAcrescimoService = calculoAcrescimoService;
    }

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        this.stepExecution = stepExecution;
        this.parametrosCalculoAcrescimo = this.calculoAcrescimoService.createNecessariasCalculaAcrescimo();
    }

    @Override
    public CalculoLoteImpressaoItemDTO process(Long calculoLoteImpressaoItemId) {
        CalculoLoteImpressaoItem calculoLoteImpressaoItem = calculoLoteImpressaoItemService.findItemById(calculoLoteImpressaoItemId);

        //Se o carne ja foi gerado, não processar este item
        if(Objects.nonNull(calculoLoteImpressaoItem.getCalculoCadastro().getEntidadeCarne()) &&
                Objects.nonNull(calculoLoteImpressaoItem.getCalculoCadastro().getExercicioCarne()) &&
                Objects.nonNull(calculoLoteImpressaoItem.getCalculoCadastro().getNumeroCarne()) )
        {
            // Returning null makes Spring Batch filter the item, so the writer never receives it;
            // the skip needs entity, exercise and number all set, and if any one is null the carnê
            // is generated again.
            return null;
        }

        // The read count comes from the step execution captured in beforeStep, so it reflects the
        // items read so far in this step.
        LOGGER.info("ExecutionId: {}, StepId: {}, ReadCount: {}", stepExecution.getJobExecution().getId(), stepExecution.getId(), stepExecution.getReadCount());
        LOGGER.info("Executando a geração do carnê do item do lote de impressão com id {}", calculoLoteImpressaoItemId);

        return calculoLoteImpressaoItemService.gerarCarneBatch(calculoLoteImpressaoItemId, parametrosCalculoAcrescimo);
    }

}

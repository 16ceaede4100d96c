package br.com.ralronex.tributos.batch.cda.protesto;

import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.dto.LoteCdaItemDTO;
import br.com.ralronex.tributos.service.documento.cda.LoteCdaService;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

/**
 * Builds the protesto of the item's CDA, tied to this execution (LoteCdaService.protestarLoteCda).
 * A CDA already protested, or one whose protesto fails (the failure is stored as a
 * GeracaoProtestoErro of the execution), gives null and is left out of the chunk.
 */
@Component
@StepScope
@RequiredArgsConstructor
public class GeracaoProtestoLoteCdaBatchProcessor implements ItemProcessor<LoteCdaItemDTO, Protesto> {

    private final LoteCdaService loteCdaService;

    private JobExecution jobExecution;

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        jobExecution = stepExecution.getJobExecution();
    }

    @Override
    public Protesto process(LoteCdaItemDTO loteCdaItem) {
        return loteCdaService.protestarLoteCda(loteCdaItem, jobExecution);
    }
}

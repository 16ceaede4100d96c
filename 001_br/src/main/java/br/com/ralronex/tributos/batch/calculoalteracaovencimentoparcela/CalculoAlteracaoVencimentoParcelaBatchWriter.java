package br.com.ralronex.tributos.batch.calculoalteracaovencimentoparcela;

import br.com.ralronex.tributos.calculo.dto.AlteracaoVencimentoParcelaDTO;
import br.com.ralronex.tributos.calculo.service.CalculoLoteImpressaoItemService;
import br.com.ralronex.tributos.exception.JobParameterSerializationException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Changes the due dates of the boletos of each item's carnê to the ones in the "parcelas" job
 * parameter (JSON written by CalculoAlteracaoVencimentoParcelaJobStarter). A boleto that cannot be
 * changed is logged by the service and recorded as a failure of this step execution, and the
 * others go on.
 */
@Component
@StepScope
@RequiredArgsConstructor
public class CalculoAlteracaoVencimentoParcelaBatchWriter implements ItemWriter<Long> {

    private final CalculoLoteImpressaoItemService calculoLoteImpressaoItemService;
    private final ObjectMapper objectMapper;

    private StepExecution stepExecution;

    private List<AlteracaoVencimentoParcelaDTO> parcelas;

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        this.stepExecution = stepExecution;
        try {
            this.parcelas = objectMapper.readValue(stepExecution.getJobParameters().getString("parcelas"),
                    new TypeReference<List<AlteracaoVencimentoParcelaDTO>>() { });
        } catch (IOException e) {
            throw new JobParameterSerializationException("Erro ao deserializar as parcelas no parametro do job", e);
        }
    }

    @Override
    public void write(List<? extends Long> idsCalculoLoteImpressaoItem) {
        idsCalculoLoteImpressaoItem.forEach(idItem ->
                calculoLoteImpressaoItemService.alterarVencimentoParcelas(idItem, parcelas, stepExecution));
    }
}

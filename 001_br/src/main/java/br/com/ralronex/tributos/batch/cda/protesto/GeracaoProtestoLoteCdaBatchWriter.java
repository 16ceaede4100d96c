package br.com.ralronex.tributos.batch.cda.protesto;

import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.service.DebitoParcelaService;
import br.com.ralronex.tributos.service.ProtestoService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Saves each protesto with the next number of its exercício, as a single protesto does
 * (CertidaoDividaAtivaService.protestarCda), and marks the parcelas of its CDA as protested. A
 * failure on the parcelas is stored as a GeracaoProtestoErro of the execution.
 */
@Slf4j
@Component
@StepScope
@RequiredArgsConstructor
public class GeracaoProtestoLoteCdaBatchWriter implements ItemWriter<Protesto> {

    private final ProtestoService protestoService;

    private final DebitoParcelaService debitoParcelaService;

    private JobExecution jobExecution;

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        jobExecution = stepExecution.getJobExecution();
    }

    @Override
    public void write(List<? extends Protesto> protestos) {
        protestos.forEach(protesto -> {
            // The number query sees the protestos saved before it in this chunk, since Hibernate
            // flushes them before querying Protesto.
            protesto.setProtesto(protestoService.findNextProtesto(protesto.getExercicio()));
            Protesto protestoSalvo = protestoService.save(protesto, null);
            debitoParcelaService.updateParcelaProtesto(protestoSalvo.getDocumento(), protestoSalvo.getId(), jobExecution);
            log.debug("Protesto {}/{} gerado para a CDA {}", protestoSalvo.getProtesto(), protestoSalvo.getExercicio(),
                    protestoSalvo.getDocumento().getId());
        });
    }
}

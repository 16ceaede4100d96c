/*
 * Looks up each protesto id and creates its remessa item with the next sequence number.
 */
package br.com.ralronex.tributos.batch.protesto;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessa;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessaItem;
import br.com.ralronex.tributos.repository.ProtestoRepository;
import br.com.ralronex.tributos.service.ProtestoRemessaItemService;
import br.com.ralronex.tributos.service.ProtestoRemessaService;

import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

/**
 * Turns each chosen protesto into an item of the remessa named by "idProtestoRemessa". The item
 * sequence starts after the last one stored for the remessa and is then handed out in memory.
 * Step-scoped, so the remessa and the counter belong to one step execution.
 */
@Slf4j
@Component
@StepScope
@RequiredArgsConstructor
public class EnvioProtestoRemessaBatchProcessor implements ItemProcessor<Long, ProtestoRemessaItem> {

    private static final String ID_PROTESTO_REMESSA = "idProtestoRemessa";

    private final ProtestoRepository protestoRepository;

    private final ProtestoRemessaService protestoRemessaService;

    private final ProtestoRemessaItemService protestoRemessaItemService;

    /**
     * Loaded once per step execution in beforeStep. Every item this step creates belongs to it.
     */
    private ProtestoRemessa protestoRemessa;

    /**
     * Holds the sequence number the next processed protesto will receive.
     */
    private AtomicLong sequencia;

    /**
     * Runs before the first item is processed, so process can rely on both fields being set.
     */
    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        // The parameter is required by the job's validator, so it is present here.
        protestoRemessa = protestoRemessaService.findOne(stepExecution.getJobParameters().getLong(ID_PROTESTO_REMESSA));
        // Worked example: if findNextSequence returns 7, the first protesto gets 7, the second
        // gets 8, and so on.
        sequencia = new AtomicLong(protestoRemessaItemService.findNextSequence(
                protestoRemessa.getEntidade(), protestoRemessa.getExercicio(), protestoRemessa.getRemessa()));
    }

    @Override
    public ProtestoRemessaItem process(Long idProtesto) {
        // An unknown id throws, and with no skip set on the step, the step fails.
        Protesto protesto = protestoRepository.findById(idProtesto)
                .orElseThrow(() -> new EloValidationException(String.format("Protesto com id %d não encontrado.", idProtesto)));

        log.debug("Incluindo o protesto {}/{} na remessa com id {}", protesto.getProtesto(), protesto.getExercicio(),
                protestoRemessa.getId());

        // getAndIncrement hands out the current number and moves the counter on, so no two items
        // of this execution share a number.
        return protestoRemessaItemService.create(protestoRemessa, protesto, sequencia.getAndIncrement());
    }
}

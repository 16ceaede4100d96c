/*
 * Step-scoped processor that logs each Sanepar write-off item, hands it to
 * ProcessamentoSaneparService.processarBaixaBatch, and passes the same instance on to the writer.
 */
package br.com.ralronex.tributos.batch.sanepar.processamento;

import br.com.ralronex.tributos.domain.sanepar.BaixaSaneparItem;
import br.com.ralronex.tributos.service.sanepar.ProcessamentoSaneparService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@StepScope
@Slf4j
public class ProcessamentoSaneparProcessor implements ItemProcessor<BaixaSaneparItem, BaixaSaneparItem> {

    private final ProcessamentoSaneparService processamentoSaneparService;

    @Override
    public BaixaSaneparItem process(BaixaSaneparItem item) {
        log.debug(String.format("Processando item %s da linha %s e matricula %s", item.getId_2(), item.getLinha(), item.getMatricula()));
        processamentoSaneparService.processarBaixaBatch(item);
        // Always returns the item it received, never null, so no item is filtered from the chunk;
        // whatever the service changed on it is what the writer saves.
        return item;
    }
}

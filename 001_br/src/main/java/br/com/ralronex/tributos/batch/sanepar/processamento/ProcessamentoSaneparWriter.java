/*
 * Step-scoped writer that saves each chunk of processed Sanepar items through
 * BaixaSaneparItemRepository and logs a running count after every write; beforeStep keeps the
 * StepExecution the count reads, so it must run before any chunk is written.
 */
package br.com.ralronex.tributos.batch.sanepar.processamento;

import br.com.ralronex.tributos.domain.sanepar.BaixaSaneparItem;
import br.com.ralronex.tributos.repository.sanepar.BaixaSaneparItemRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.AfterWrite;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

@StepScope
@Component
@RequiredArgsConstructor
@Slf4j
public class ProcessamentoSaneparWriter implements ItemWriter<BaixaSaneparItem> {

    private final BaixaSaneparItemRepository repository;

    private StepExecution stepExecution;

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        this.stepExecution = stepExecution;
    }

    @Override
    public void write(List<? extends BaixaSaneparItem> items) throws Exception {
        repository.saveAll(items);
        // flush pushes the pending changes to the database inside the chunk transaction instead of
        // waiting for commit.
        repository.flush();
    }

    @AfterWrite
    public void afterWrite(List<? extends BaixaSaneparItem> items) {
        // Adds this chunk's size to the step's read count; a read count of 1000 and a chunk of 500
        // log 1500.
        int quantidadeProcessada = stepExecution.getReadCount() + items.size();
        log.debug(String.format("Itens processados até o momento: %s", quantidadeProcessada));
    }
}

/*
 * Writes cadastros one at a time through the repository and flushes after each one, then logs a
 * running total once per chunk. The step execution captured before the step supplies the job id
 * and the count of earlier chunks.
 */
package br.com.ralronex.tributos.batch.comunicado.manual;

import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.repository.ComunicadoCadastroRepository;

import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.AfterWrite;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Grava os cadastros do comunicado gerado manualmente. O flush depois de cada um faz os erros de
 * banco aparecerem no item que os causou.
 */
@Component
@StepScope
public class ComunicadoManualBatchWriter implements ItemWriter<ComunicadoCadastro> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ComunicadoManualBatchWriter.class);

    private final EntityManager entityManager;
    private final ComunicadoCadastroRepository comunicadoCadastroRepository;
    /**
     * Set by beforeStep. afterWrite reads it, so the writer only works inside a step that calls
     * its listener methods.
     */
    private StepExecution stepExecution;

    public ComunicadoManualBatchWriter(EntityManager entityManager, ComunicadoCadastroRepository comunicadoCadastroRepository) {
        this.entityManager = entityManager;
        this.comunicadoCadastroRepository = comunicadoCadastroRepository;
    }

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        this.stepExecution = stepExecution;
    }

    @Override
    public void write(List<? extends ComunicadoCadastro> items) {
        items.forEach(comunicadoCadastro -> {
            comunicadoCadastroRepository.save(comunicadoCadastro);
            entityManager.flush();
        });
    }

    @AfterWrite
    public void afterWrite(List<? extends ComunicadoCadastro> items) {
        // When afterWrite runs, the step's write count does not yet include the current chunk,
        // hence the added size. For example, after two chunks of 500, a third chunk of 300 logs
        // 1000 + 300 = 1300.
        LOGGER.info("Comunicados - Geração manual - Registros salvos até o momento: {}. Job Id {}.",
                stepExecution.getWriteCount() + items.size(),
                stepExecution.getJobExecution().getId());
    }
}

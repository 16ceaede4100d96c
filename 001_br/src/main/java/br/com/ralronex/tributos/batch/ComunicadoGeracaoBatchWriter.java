/*
 * Persists each ComunicadoCadastro produced by the generation processor through the repository,
 * flushing after every item. After each chunk it logs a running count for the job. The
 * StepExecution captured in beforeStep is what afterWrite reads for that count and the job id.
 */
package br.com.ralronex.tributos.batch;

import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.ComunicadoDebito;
import br.com.ralronex.tributos.repository.ComunicadoCadastroRepository;

import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.AfterWrite;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.item.ItemWriter;

public class ComunicadoGeracaoBatchWriter implements ItemWriter<ComunicadoCadastro> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ComunicadoGeracaoBatchWriter.class);

	private final EntityManager entityManager;
	private final ComunicadoCadastroRepository comunicadoCadastroRepository;
	private StepExecution stepExecution;
	protected static String ROTINA = "Comunicado Debito";

	public ComunicadoGeracaoBatchWriter(final EntityManager entityManager,
																		final ComunicadoCadastroRepository comunicadoCadastroRepository) {
		this.entityManager = entityManager;
		this.comunicadoCadastroRepository = comunicadoCadastroRepository;
	}

	@BeforeStep
	void beforeStep(StepExecution stepExecution) {
		this.stepExecution = stepExecution;
	}

	/**
	 * The logged figure is the step's read count plus the size of the list just written, so it can
	 * run ahead of the rows actually saved.
	 */
	@AfterWrite
	public void afterWrite(List<? extends ComunicadoDebito> comunicadoDebitos) {
		LOGGER.info(
            "Comunicados - {} - Registros salvos até o momento: {}. Job Id {}.",
            ROTINA,
            stepExecution.getReadCount() + comunicadoDebitos.size(),
            stepExecution.getJobExecution().getId());
	}

	/**
	 * Flushing after each save makes a failing item raise its error while the rest of the chunk is
	 * still pending, rather than at commit.
	 */
	@Override
	public void write(List<? extends ComunicadoCadastro> items) {
		items.forEach(comunicadoCadastro -> {
			comunicadoCadastroRepository.save(comunicadoCadastro);
			entityManager.flush();
		});
	}
}

/*
 * Turns each debt id into book register entries for a debt-register book and saves them
 * immediately. The book, filter, inscription mode, grouping flag, default payment form and
 * inscription date are read on every item from the job execution context, which must already hold
 * them when the step runs. Surcharges are computed on the debt's parcel-tax rows. Entries are then
 * built per parcel or per debt, numbered from the book's current last sequence values, and flushed
 * before the method returns. The returned map, keyed by entry, is what the writer receives.
 */
package br.com.ralronex.tributos.batch.createlivrodividaativa;

import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.Livro;
import br.com.ralronex.tributos.domain.LivroRegistro;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.dto.dividaativa.FiltroGeraLivroDTO;
import br.com.ralronex.tributos.dto.dividaativa.GeraLivroDebitoParcelaTributoDTO;
import br.com.ralronex.tributos.dto.dividaativa.LivroExistenteSequenciadoresDTO;
import br.com.ralronex.tributos.repository.GeraLivroRepository;
import br.com.ralronex.tributos.repository.LivroRegistroRepository;
import br.com.ralronex.tributos.service.GeraLivroDividaAtivaBatchService;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class LivroDividaAtivaBatchProcessor implements ItemProcessor<Long, Map<LivroRegistro, List<GeraLivroDebitoParcelaTributoDTO>>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(LivroDividaAtivaBatchProcessor.class);

	private final GeraLivroDividaAtivaBatchService geraLivroDividaAtivaBatchService;
	private final GeraLivroRepository geraLivroRepository;
	private final LivroRegistroRepository livroRegistroRepository;
	private final CalculoAcrescimoService calculoAcrescimoService;

	/**
	 * Captured in beforeStep; process reads both counters and the job execution context through
	 * it, so it must be set before the first item.
	 */
	private StepExecution stepExecution;

	private ListasNecessariasCalculaAcrescimoDTO listasNecessariasCalculaAcrescimoDTO;

	public LivroDividaAtivaBatchProcessor(
			GeraLivroDividaAtivaBatchService geraLivroDividaAtivaBatchService,
			GeraLivroRepository geraLivroRepository,
			LivroRegistroRepository livroRegistroRepository,
			CalculoAcrescimoService calculoAcrescimoService) {
		this.geraLivroDividaAtivaBatchService = geraLivroDividaAtivaBatchService;
		this.geraLivroRepository = geraLivroRepository;
		this.livroRegistroRepository = livroRegistroRepository;
		this.calculoAcrescimoService = calculoAcrescimoService;
	}

	@BeforeStep
	public void beforeStep(StepExecution stepExecution) {
		this.stepExecution = stepExecution;
	}

	/**
	 * Runs the lookup only for the first item of the step; later items reuse the cached lists even
	 * if the filter changed.
	 */
	private void initializeListasNecessarias(String exercicioFiltro) {
		if (Objects.isNull(listasNecessariasCalculaAcrescimoDTO)) {

			// A non-empty exercise filter narrows only the correction-entity list; the other four
			// lists are loaded unfiltered.
			if (StringUtils.isNotEmpty(exercicioFiltro)) {
				generateListasNecessariasWithFilterExercicio(exercicioFiltro);
			} else {
				listasNecessariasCalculaAcrescimoDTO = calculoAcrescimoService.createNecessariasCalculaAcrescimo();
			}
		}
	}

	private void generateListasNecessariasWithFilterExercicio(String exercicioFiltro) {
		listasNecessariasCalculaAcrescimoDTO = new ListasNecessariasCalculaAcrescimoDTO(
			calculoAcrescimoService.getEntidadeCorrecaoByMultiValueFilterExercicio(exercicioFiltro),
			calculoAcrescimoService.getFormasCorrecoes(),
			calculoAcrescimoService.getFormasPagamento(),
			calculoAcrescimoService.getMudancasMonetarias(),
			calculoAcrescimoService.getFeriados()
		);
	}

	@Override
	public Map<LivroRegistro, List<GeraLivroDebitoParcelaTributoDTO>> process(Long idDebito) {

		LOGGER.info("Read Count: {}. idDebito: {}. Job ID {}.",
				stepExecution.getReadCount(), idDebito, stepExecution.getJobExecution().getId());

		ExecutionContext executionContext = stepExecution.getJobExecution().getExecutionContext();
		// A missing "livro" entry makes the getId call below throw NullPointerException.
		Livro livro = (Livro) executionContext.get("livro");

		LOGGER.info("Livro {}", livro.getId().getLivro());

		FiltroGeraLivroDTO filtro = (FiltroGeraLivroDTO) executionContext.get("filtro");
		// Unboxed by the ternary below, so a null value throws NullPointerException.
		Boolean inscricaoPorParcela = (Boolean) executionContext.get("inscricaoPorParcela");
		Boolean englobaDebitos = (Boolean) executionContext.get("englobaDebitos");
		FormaPagamento formaPagamentoPadrao = (FormaPagamento) executionContext.get("formaPagamentoPadrao");
		LocalDate dataInscricao = (LocalDate) executionContext.get("dataInscricao");

		initializeListasNecessarias(filtro.getExercicioDebito());

		// The debt id and the filter text are formatted straight into a SQL fragment; for id 42 it
		// starts " and (td.iddebito = 42) " followed by the filter text for the chosen inscription
		// mode.
		String filtroComIDDebito = String.format(" and (td.iddebito = %d) %s",
				idDebito, filtro.getFiltro(inscricaoPorParcela));

		List<GeraLivroDebitoParcelaTributoDTO> parcelaTributos =
				geraLivroRepository.getParcelaTributos(filtroComIDDebito);

		ListasNecessariasCalculaAcrescimoDTO listasNecessarias =
				listasNecessariasCalculaAcrescimoDTO;

		// Computes the surcharges on the loaded rows in place before any register entry is built
		// from them.
		geraLivroDividaAtivaBatchService.calculaAcrescimo(parcelaTributos,
				englobaDebitos, dataInscricao, formaPagamentoPadrao, listasNecessarias);

		// Queried again for every item, after the previous item's entries were flushed, so
		// numbering continues from the entries already saved.
		LivroExistenteSequenciadoresDTO sequenciadores =
				geraLivroRepository.getLastLivroExistenteSequenciadores(livro.getId());

		Map<LivroRegistro, List<GeraLivroDebitoParcelaTributoDTO>> parcelasToUpdate = new HashMap<>();

		// Inscription per parcel builds entries from the parcels alone; per debt also takes the
		// default payment form and the grouping flag. Both receive parcelasToUpdate and may add to
		// it.
		List<LivroRegistro> livroRegistros = inscricaoPorParcela ? geraLivroDividaAtivaBatchService
				.getRegistrosByInscricaoPorParcela(
					livro, parcelaTributos, parcelasToUpdate, sequenciadores, dataInscricao) :
				geraLivroDividaAtivaBatchService.getRegistrosByInscricaoPorDebito(
					livro, parcelaTributos, parcelasToUpdate, sequenciadores,
					formaPagamentoPadrao, englobaDebitos, dataInscricao);

		// Entries are saved and flushed here in the processor, within the chunk transaction,
		// rather than by the writer.
		livroRegistroRepository.saveAllAndFlush(livroRegistros);

		LOGGER.info("Read Count: {}. {} registros adicionados no livro {}.",
				stepExecution.getReadCount(), livroRegistros.size(), livro.getId().getLivro());

		// The map is returned as the service calls left it; it stays empty if they added nothing.
		return parcelasToUpdate;
	}
}

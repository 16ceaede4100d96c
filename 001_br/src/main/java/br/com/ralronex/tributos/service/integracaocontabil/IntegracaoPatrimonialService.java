/*
 * Builds patrimonial integration records from movement rows of six kinds (diverse inscriptions,
 * cancellations, cancellation reversals, installment plans, their reversals and rehabilitations)
 * for the given dates, then moves each record's integration status along. Rows are grouped by an
 * aggregator key that carries an entity and a movement date, and each group becomes one record
 * holding one item per row. A record already stored for that entity and date is rebuilt only when
 * accounting has reversed it; otherwise the group is skipped. A reversal reported through
 * updateStatus sends the date's daily movement back, and republish re-sends only records still
 * awaiting accounting.
 */
package br.com.ralronex.tributos.service.integracaocontabil;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.publisher.Publisher;
import br.com.ralronex.tributos.domain.integracaocontabil.IntegracaoPatrimonial;
import br.com.ralronex.tributos.domain.integracaocontabil.IntegracaoPatrimonialPorTipoMovimentoDTO;
import br.com.ralronex.tributos.domain.integracaocontabil.ItemIntegracaoPatrimonial;
import br.com.ralronex.tributos.domain.movimentacaodiaria.SituacaoMovimentacaoDiaria;
import br.com.ralronex.tributos.dto.integracaocontabil.ItemIntegracaoPatrimonialAgrupadorDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.ItemIntegracaoPatrimonialDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.SituacaoIntegracaoContabil;
import br.com.ralronex.tributos.dto.integracaocontabil.TotalizadorIntegracaoPatrimonialDTO;
import br.com.ralronex.tributos.outboxdataintegration.consumer.CTBIntegracaoContabilConsumer;
import br.com.ralronex.tributos.repository.integracaocontabil.IntegracaoPatrimonialRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.MovimentacaoDiariaService;
import br.com.ralronex.tributos.util.DateUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IntegracaoPatrimonialService extends CrudService<IntegracaoPatrimonial, Long> {

	private static final Logger LOGGER = LoggerFactory.getLogger(CTBIntegracaoContabilConsumer.class);

	private final IntegracaoPatrimonialRepository integracaoPatrimonialRepository;
	private final MovimentacaoDiariaService movimentacaoDiariaService;
	private final Publisher publisher;

	public IntegracaoPatrimonialService(IntegracaoPatrimonialRepository integracaoPatrimonialRepository,
		MovimentacaoDiariaService movimentacaoDiariaService, Publisher publisher) {
		this.integracaoPatrimonialRepository = integracaoPatrimonialRepository;
		this.movimentacaoDiariaService = movimentacaoDiariaService;
		this.publisher = publisher;
	}

	/**
	 * Returns only the records created or rebuilt in this run, as saved; groups skipped by
	 * toIntegracaoPatrimonial are left out, and with no rows at all an empty list is saved.
	 */
	public List<IntegracaoPatrimonial> geraIntegracaoPatrimonial(List<LocalDate> datasMovimento) {
		LOGGER.debug("Iniciando integração patrimonial das datas {}", datasMovimento);
		// The first query's list collects the other five result sets, so it must be mutable.
		var movimentacoes = this.integracaoPatrimonialRepository.findInscricoesDiversas(datasMovimento);
		LOGGER.debug("Carregou movimentação de inscrição");
		movimentacoes.addAll(this.integracaoPatrimonialRepository.findCancelamentos(datasMovimento));
		LOGGER.debug("Carregou movimentação de cancelamentos");
		movimentacoes.addAll(this.integracaoPatrimonialRepository.findEstornoCancelamentos(datasMovimento));
		LOGGER.debug("Carregou movimentação de estorno de cancelamentos");
		movimentacoes.addAll(this.integracaoPatrimonialRepository.findParcelamentos(datasMovimento));
		LOGGER.debug("Carregou movimentação de parcelamentos");
		movimentacoes.addAll(this.integracaoPatrimonialRepository.findEstornosParcelamentos(datasMovimento));
		LOGGER.debug("Carregou movimentação de estornos de parcelamentos");
		movimentacoes.addAll(this.integracaoPatrimonialRepository.findReabilitacoesParcelamentos(datasMovimento));
		LOGGER.debug("Carregou movimentação de reabilitação de parcelamentos");
		LOGGER.debug("Foram encontrados {} registros para o periodo selecionado ", movimentacoes);

		// Rows whose aggregator keys are equal share one record, so grouping depends on the key's
		// equals and hashCode.
		var integracoesPatrimoniais = movimentacoes.stream()
			.collect(
				Collectors.groupingBy(ItemIntegracaoPatrimonialDTO::toItemIntegracaoPatrimonialAgrupador)
			)
			.entrySet()
			.stream()
			.map(this::toIntegracaoPatrimonial)
			.filter(Objects::nonNull)
			.collect(
				Collectors.toList()
			);
		LOGGER.debug("Finalizada geração dos itens da integração patrimonial");

		return integracaoPatrimonialRepository.saveAll(integracoesPatrimoniais);
	}

	/**
	 * Reuses or creates the record for one group's entity and movement date, stamps it as a new
	 * request, and replaces its items with the group's rows.
	 */
	private IntegracaoPatrimonial toIntegracaoPatrimonial(
		Map.Entry<ItemIntegracaoPatrimonialAgrupadorDTO, List<ItemIntegracaoPatrimonialDTO>> movimentacoes
	) {
		var entidade = movimentacoes.getKey().getEntidade();
		var dataMovimento = movimentacoes.getKey().getDataMovimentacao();
		var integracaoPatrimonialFound = this.integracaoPatrimonialRepository
			.findByEntidadeAndDataMovimento(
				entidade,
				dataMovimento
			);

		// Any existing record not in ESTORNADO_CONTABILIDADE blocks regeneration, so one entity
		// and date never gets a second live record.
		if (
			Objects.nonNull(integracaoPatrimonialFound) &&
				!SituacaoIntegracaoContabil.ESTORNADO_CONTABILIDADE.equals(integracaoPatrimonialFound.getSituacaoIntegracaoPatrimonial())
		) {
			return null;
		}

		// A reversed record is reused, keeping its identity, date, entity and exercise; only new
		// records get them set.
		var integracaoPatrimonial = Objects.isNull(integracaoPatrimonialFound) ? new IntegracaoPatrimonial() : integracaoPatrimonialFound;
		if (Objects.isNull(integracaoPatrimonialFound)) {
			integracaoPatrimonial.setDataMovimento(dataMovimento);
			integracaoPatrimonial.setEntidade(entidade);
			// The exercise is the movement date's year, e.g. 2023-05-10 gives 2023.
			integracaoPatrimonial.setExercicio((long) dataMovimento.getYear());
		}
		// Reused and new records alike get a fresh request time, the current user and the
		// awaiting-accounting status.
		integracaoPatrimonial.setDataSolicitacaoIntegracao(LocalDateTime.now());
		integracaoPatrimonial.setUsuarioCpfCnpjIntegracao(SecurityUtils.getUserAise());
		integracaoPatrimonial.setSituacaoIntegracaoPatrimonial(SituacaoIntegracaoContabil.AGUARDANDO_CONTABILIZACAO);
		// Clearing first makes the rebuilt record hold only this group's rows, not the rows from
		// the reversed run as well.
		integracaoPatrimonial.getItens().clear();
		List<ItemIntegracaoPatrimonial> itens = movimentacoes.getValue().stream()
			.map(ItemIntegracaoPatrimonial::from)
			.collect(
				Collectors.toList()
			);
		integracaoPatrimonial.getItens().addAll(itens);
		return integracaoPatrimonial;
	}

	/**
	 * An unknown id changes nothing; only the closing log line is written.
	 */
	public void updateStatus(Long id, SituacaoIntegracaoContabil situacao) {
		this.integracaoPatrimonialRepository.findById(id).ifPresent(integracaoPatrimonial -> {
			integracaoPatrimonial.setSituacaoIntegracaoPatrimonial(situacao);
			LOGGER.info("Situação do lote de integração patrimonial {} atualizado.", id);
			// A reversal records its time and sends the daily movement of the record's date back,
			// so that date can be integrated again.
			if (SituacaoIntegracaoContabil.ESTORNADO_CONTABILIDADE.equals(situacao)) {
				integracaoPatrimonial.setDataEstornoIntegracao(LocalDateTime.now());
				movimentacaoDiariaService.reverterIntegracaoData(integracaoPatrimonial.getDataMovimento());
				LOGGER.info(
					"Movimentação diária na data {}, atualizada para {}.",
					DateUtils.localDateToStringFormatoBrasileiro(integracaoPatrimonial.getDataMovimento()),
					SituacaoMovimentacaoDiaria.TRIBUTACAO.getDescricao()
				);
			}
			// Saved inside the lambda, so a save happens only when the id was found.
			integracaoPatrimonialRepository.save(integracaoPatrimonial);
		});
		LOGGER.info("Atualização de lote de integração patrimonial finalizado.");
	}

	/**
	 * Throws EloValidationException for an unknown id, then returns the totals per movement type
	 * ordered by the type's description.
	 */
	public List<IntegracaoPatrimonialPorTipoMovimentoDTO> findTotaisPorTipoMovimentoAndId(Long id) {
		var integracaoPatrimonial = this.integracaoPatrimonialRepository.findById(id)
			.orElseThrow(() ->
				new EloValidationException(
					String.format("Integração Patrimonial %s não encontrada.", id)
				)
			);
		var totais = this.integracaoPatrimonialRepository.findTotaisPorTipoMovimentoAndId(integracaoPatrimonial.getId());
		// Sorts the repository's list in place, so that list must be mutable.
		totais.sort(Comparator.comparing(total -> total.getTipoMovimento().getDescricao()));
		return totais;
	}

	public TotalizadorIntegracaoPatrimonialDTO getTotalSearch(String search) {
		return this.integracaoPatrimonialRepository.getTotalSearch(search);
	}

	/**
	 * Re-sends a record to the outbox as a CREATED event, with the payload built from the stored
	 * record.
	 */
	public void republish(Long id) {
		var integracaoPatrimonial = this.integracaoPatrimonialRepository.findById(id)
			.orElseThrow(() ->
				new EloValidationException(
					String.format("Integração Patrimonial %s não encontrada.", id)
				)
			);

		// Records in any other status are rejected with EloValidationException, so only batches
		// still waiting for accounting are sent again.
		if (!SituacaoIntegracaoContabil.AGUARDANDO_CONTABILIZACAO.equals(integracaoPatrimonial.getSituacaoIntegracaoPatrimonial())) {
			throw new EloValidationException(
				String.format(
					"Apenas lotes com status %s podem ser reenviados.",
					SituacaoIntegracaoContabil.AGUARDANDO_CONTABILIZACAO.getDescricao()
				)
			);
		}

		this.publisher.publish(
			OutboxActions.CREATED,
			integracaoPatrimonial.toPayload()
		);
	}
}

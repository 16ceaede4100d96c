/*
 * Builds accounting integration batches for tax collection movements: one batch per payment lot,
 * and, for a given date, one batch per account key for payment reversals, payment rehabilitations
 * and credit reversals. generateItemIntegracao turns each source row into up to four batch items
 * (principal, interest, fine, monetary correction). Both build paths drop items whose tribute and
 * deduction values are both null or zero. A batch that accounting has reversed is reused with its
 * items replaced. updateStatus records accounting's answer, and a reversal sends the daily
 * movement of the batch date back.
 */
package br.com.ralronex.tributos.service.integracaocontabil;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.TipoOperacaoTce;
import br.com.ralronex.tributos.domain.integracaocontabil.LoteIntegracaoContabil;
import br.com.ralronex.tributos.domain.integracaocontabil.LoteItemIntegracaoContabil;
import br.com.ralronex.tributos.domain.movimentacaodiaria.SituacaoMovimentacaoDiaria;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.dto.ClassificacaoTributo;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteItemPagamentoIntegracaoContabilDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.SituacaoIntegracaoContabil;
import br.com.ralronex.tributos.dto.integracaocontabil.TipoMovimento;
import br.com.ralronex.tributos.outboxdataintegration.consumer.CTBIntegracaoContabilConsumer;
import br.com.ralronex.tributos.repository.integracaocontabil.LoteIntegracaoContabilRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.ContaBancariaService;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.MovimentacaoDiariaService;
import br.com.ralronex.tributos.util.DateUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LoteIntegracaoContabilService extends CrudService<LoteIntegracaoContabil, Long> {

	private static final Logger LOGGER = LoggerFactory.getLogger(CTBIntegracaoContabilConsumer.class);

	private final LoteIntegracaoContabilRepository loteIntegracaoContabilRepository;
	private final LoteItemIntegracaoContabilService loteItemIntegracaoContabilService;
	private final ContaBancariaService contaBancariaService;
	private final ContextService contextService;
	private final MovimentacaoDiariaService movimentacaoDiariaService;

	public LoteIntegracaoContabilService(
		LoteIntegracaoContabilRepository loteIntegracaoContabilRepository,
		LoteItemIntegracaoContabilService loteItemIntegracaoContabilService,
		ContaBancariaService contaBancariaService, ContextService contextService,
		MovimentacaoDiariaService movimentacaoDiariaService
	) {
		this.loteIntegracaoContabilRepository = loteIntegracaoContabilRepository;
		this.loteItemIntegracaoContabilService = loteItemIntegracaoContabilService;
		this.contaBancariaService = contaBancariaService;
		this.contextService = contextService;
		this.movimentacaoDiariaService = movimentacaoDiariaService;
	}

	/**
	 * Looks up a batch for this payment lot only in the ESTORNADO_CONTABILIDADE status; when none
	 * exists a new one is built, otherwise the reversed one is reused.
	 */
	public LoteIntegracaoContabil geraLoteIntegracaoPagamento(PagamentoLote pagamentoLote) {
		LoteIntegracaoContabil loteIntegracaoContabilFound =
			loteIntegracaoContabilRepository.findByEntidadeAndExercicioAndPagamentoLoteIdLoteAndSituacaoIntegracaoContabil(
				pagamentoLote.getId().getEntidade(),
				pagamentoLote.getId().getExercicio(),
				pagamentoLote.getId().getLote(),
				SituacaoIntegracaoContabil.ESTORNADO_CONTABILIDADE
			);

		LoteIntegracaoContabil loteIntegracaoContabil =
			Objects.isNull(loteIntegracaoContabilFound) ? new LoteIntegracaoContabil() : loteIntegracaoContabilFound;

		// Only a new batch copies entity, exercise, movement date, lot number, lot reference and
		// bank account from the payment lot, with type PAGAMENTO.
		if (Objects.isNull(loteIntegracaoContabilFound)) {
			loteIntegracaoContabil.setEntidade(pagamentoLote.getId().getEntidade());
			loteIntegracaoContabil.setExercicio(pagamentoLote.getId().getExercicio());
			loteIntegracaoContabil.setDataLote(pagamentoLote.getDataMovimento());
			loteIntegracaoContabil.setTipoLote(TipoMovimento.PAGAMENTO);
			loteIntegracaoContabil.setLote(pagamentoLote.getId().getLote());
			loteIntegracaoContabil.setPagamentoLote(pagamentoLote);
			loteIntegracaoContabil.setContaBancaria(pagamentoLote.getContaBancaria());
		}
		// Reused and new batches both get a fresh request time, the current user and the
		// awaiting-accounting status.
		loteIntegracaoContabil.setDataSolicitacaoIntegracao(LocalDateTime.now());
		loteIntegracaoContabil.setUsuarioCpfCnpjIntegracao(SecurityUtils.getUserAise());
		loteIntegracaoContabil.setSituacaoIntegracaoContabil(SituacaoIntegracaoContabil.AGUARDANDO_CONTABILIZACAO);
		// Cleared first so a reused batch holds only the items generated now.
		loteIntegracaoContabil.getLoteItens().clear();
		List<LoteItemIntegracaoContabil> itens = loteItemIntegracaoContabilService
			.findItensLotePagamento(
				pagamentoLote.getId().getEntidade(),
				pagamentoLote.getId().getExercicio(),
				pagamentoLote.getId().getLote()
			).stream()
			.map(this::generateItemIntegracao)
			.flatMap(Collection::stream)
			.filter(item ->
				(Objects.nonNull(item.getValorTributo()) && BigDecimal.ZERO.compareTo(item.getValorTributo()) != 0)
					||
					(Objects.nonNull(item.getValorDeducao()) && BigDecimal.ZERO.compareTo(item.getValorDeducao()) != 0)
			)
			.collect(Collectors.toList());

		loteIntegracaoContabil.getLoteItens().addAll(itens);

		// Returns the instance the repository hands back from save.
		return loteIntegracaoContabilRepository.save(loteIntegracaoContabil);
	}

	public List<LoteIntegracaoContabil> geraIntegracaoEstornoPagamento(LocalDate dataEstorno) {
		// Rows are keyed by getIdContaContabil, and each key becomes one batch; groupingBy throws
		// NullPointerException if any row returns a null key.
		Map<Long, List<LoteItemPagamentoIntegracaoContabilDTO>> lotesPorContaBancaria =
			loteItemIntegracaoContabilService
				.findItensEstornoPagamento(dataEstorno)
				.stream()
				.collect(Collectors.groupingBy(LoteItemPagamentoIntegracaoContabilDTO::getIdContaContabil));

		return createLoteIntegracaoContabil(
			dataEstorno,
			lotesPorContaBancaria,
			TipoMovimento.ESTORNO_PAGAMENTO
		);
	}

	public List<LoteIntegracaoContabil> geraIntegracaoReabilitacaoPagamento(LocalDate dataReabilitacao) {
		Map<Long, List<LoteItemPagamentoIntegracaoContabilDTO>> lotesPorContaBancaria =
			loteItemIntegracaoContabilService
				.findItensReabilitacaoPagamento(dataReabilitacao)
				.stream()
				.collect(Collectors.groupingBy(LoteItemPagamentoIntegracaoContabilDTO::getIdContaContabil));

		return createLoteIntegracaoContabil(
			dataReabilitacao,
			lotesPorContaBancaria,
			TipoMovimento.REABILITACAO_PAGAMENTO
		);
	}

	public List<LoteIntegracaoContabil> geraIntegracaoEstornoCredito(LocalDate dataEstorno) {
		Map<Long, List<LoteItemPagamentoIntegracaoContabilDTO>> lotesPorContaBancaria =
			loteItemIntegracaoContabilService
				.findItensEstornoCredito(dataEstorno)
				.stream()
				.collect(Collectors.groupingBy(LoteItemPagamentoIntegracaoContabilDTO::getIdContaContabil));

		return createLoteIntegracaoContabil(
			dataEstorno,
			lotesPorContaBancaria,
			TipoMovimento.ESTORNO_CREDITO
		);
	}

	/**
	 * Builds or reuses one batch per map key for the given date and movement type. Entity comes
	 * from the context's main entity and the exercise is the date's year. Each batch is saved on
	 * its own inside the loop. Keys skipped because a live batch exists are missing from the
	 * result, and an empty map yields an empty list.
	 */
	private List<LoteIntegracaoContabil> createLoteIntegracaoContabil(
		LocalDate data,
		Map<Long, List<LoteItemPagamentoIntegracaoContabilDTO>> lotesPorContabancaria,
		TipoMovimento tipoLote
	) {
		List<LoteIntegracaoContabil> lotesIntegracao = new ArrayList<>();
		Long entidade = contextService.getEntidadePrincipal();
		Long exercicio = (long) data.getYear();

		lotesPorContabancaria.forEach((idContaBancaria, itens) -> {
			// The key is passed as the bank account id both to this lookup and, for new batches,
			// to contaBancariaService.findOne.
			LoteIntegracaoContabil loteIntegracaoContabilFound =
				this.loteIntegracaoContabilRepository.findLoteIntegracaoFinanceira(
					entidade,
					exercicio,
					idContaBancaria,
					tipoLote,
					data
				);

			// A batch already present and not reversed by accounting stops a second batch for the
			// same entity, exercise, account, type and date.
			if (
				Objects.nonNull(loteIntegracaoContabilFound) &&
					!SituacaoIntegracaoContabil.ESTORNADO_CONTABILIDADE.equals(loteIntegracaoContabilFound.getSituacaoIntegracaoContabil())
			) {
				// Leaves only this key's lambda call; the other keys are still processed.
				return;
			}

			LoteIntegracaoContabil loteIntegracaoContabil =
				Objects.isNull(loteIntegracaoContabilFound) ? new LoteIntegracaoContabil() : loteIntegracaoContabilFound;

			if (Objects.isNull(loteIntegracaoContabilFound)) {
				loteIntegracaoContabil.setEntidade(entidade);
				loteIntegracaoContabil.setExercicio(exercicio);
				loteIntegracaoContabil.setTipoLote(tipoLote);
				loteIntegracaoContabil.setDataLote(data);
				loteIntegracaoContabil.setContaBancaria(contaBancariaService.findOne(idContaBancaria));
			}

			loteIntegracaoContabil.setDataSolicitacaoIntegracao(LocalDateTime.now());
			loteIntegracaoContabil.setUsuarioCpfCnpjIntegracao(SecurityUtils.getUserAise());
			loteIntegracaoContabil.setSituacaoIntegracaoContabil(SituacaoIntegracaoContabil.AGUARDANDO_CONTABILIZACAO);

			// Replaces the reused batch's items so rows from the reversed run do not remain.
			loteIntegracaoContabil.getLoteItens().clear();
			List<LoteItemIntegracaoContabil> novosItens = itens
				.stream()
				.map(this::generateItemIntegracao)
				.flatMap(Collection::stream)
				.filter(item ->
					(Objects.nonNull(item.getValorTributo()) && BigDecimal.ZERO.compareTo(item.getValorTributo()) != 0)
						||
						(Objects.nonNull(item.getValorDeducao()) && BigDecimal.ZERO.compareTo(item.getValorDeducao()) != 0)
				)
				.collect(Collectors.toList());
			loteIntegracaoContabil.getLoteItens().addAll(novosItens);
			lotesIntegracao.add(loteIntegracaoContabilRepository.save(loteIntegracaoContabil));
		});

		return lotesIntegracao;
	}

	/**
	 * Expands one row into one item per positive amount: principal keeps the row's own
	 * classification and flag TRUE, while interest, fine and correction use fixed classifications
	 * and flag FALSE. Each item is paired with its matching discount. For example, principal 100,
	 * interest 0, fine 10 and correction 0 give two items. Each of the four amounts must be
	 * non-null, since compareTo is called on it.
	 */
	private List<LoteItemIntegracaoContabil> generateItemIntegracao(LoteItemPagamentoIntegracaoContabilDTO item) {
		List<LoteItemIntegracaoContabil> itens = new ArrayList<>();
		// The deduction type is taken with getReference, so no query runs here; a null id leaves
		// every item without a deduction type.
		TipoOperacaoTce tipoOperacaoDeducao =
			Optional.ofNullable(item.getIdTipoOperacaoDeducao())
				.map(idTipoOperacao -> this.getEm().getReference(TipoOperacaoTce.class, idTipoOperacao))
				.orElse(null);

		if (item.getValorPrincipal().compareTo(BigDecimal.ZERO) > 0) {
			itens.add(
				LoteItemIntegracaoContabil.of(
					item,
					item.getClassificacaoTributo(),
					item.getValorPrincipal(),
					item.getValorDescontoTributo(),
					tipoOperacaoDeducao,
					Boolean.TRUE
				)
			);
		}

		if (item.getValorJuros().compareTo(BigDecimal.ZERO) > 0) {
			itens.add(
				LoteItemIntegracaoContabil.of(
					item,
					ClassificacaoTributo.JUROS.getValue(), item.getValorJuros(),
					item.getValorDescontoJuros(),
					tipoOperacaoDeducao,
					Boolean.FALSE
				)
			);
		}

		if (item.getValorMulta().compareTo(BigDecimal.ZERO) > 0) {
			itens.add(
				LoteItemIntegracaoContabil.of(
					item,
					ClassificacaoTributo.MULTA.getValue(), item.getValorMulta(),
					item.getValorDescontoMulta(),
					tipoOperacaoDeducao,
					Boolean.FALSE
				)
			);
		}

		if (item.getValorCorrecao().compareTo(BigDecimal.ZERO) > 0) {
			itens.add(
				LoteItemIntegracaoContabil.of(
					item,
					ClassificacaoTributo.CORRECAO.getValue(),
					item.getValorCorrecao(),
					item.getValorDescontoCorrecao(),
					tipoOperacaoDeducao,
					Boolean.FALSE
				)
			);
		}

		return itens;
	}

	/**
	 * An unknown id is logged and ignored.
	 */
	public void updateStatus(Long id, SituacaoIntegracaoContabil situacao) {
		Optional<LoteIntegracaoContabil> lote = this.loteIntegracaoContabilRepository.findById(id);
		if (!lote.isPresent()) {
			LOGGER.info("Lote de integração financeira {} não encontrado.", id);
			return;
		}
		lote.get().setSituacaoIntegracaoContabil(situacao);
		LOGGER.info("Situação do lote de integração financeira {} atualizado.", id);
		// A reversal stamps its time and sends back the daily movement of the batch's lot date.
		if (SituacaoIntegracaoContabil.ESTORNADO_CONTABILIDADE.equals(situacao)) {
			lote.get().setDataEstornoIntegracao(LocalDateTime.now());
			movimentacaoDiariaService.reverterIntegracaoData(lote.get().getDataLote());
			LOGGER.info(
				"Movimentação diária na data {}, atualizada para {}.",
				DateUtils.localDateToStringFormatoBrasileiro(lote.get().getDataLote()),
				SituacaoMovimentacaoDiaria.TRIBUTACAO.getDescricao()
			);
		}
		loteIntegracaoContabilRepository.save(lote.get());
		LOGGER.info("Atualização de lote de integração financeira finalizado.");
	}

	/**
	 * Looks the batch up by the payment lot's composite id.
	 */
	public LoteIntegracaoContabil findLoteIntegracaoByPagamentoLoteId(PagamentoLote pagamentoLote) {
		return loteIntegracaoContabilRepository.findByPagamentoLoteId(pagamentoLote.getId());
	}
}

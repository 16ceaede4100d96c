/*
 * Builds accounting-integration batches and publishes their payloads through the outbox publisher,
 * either for a single closed payment batch or for a set of selected movement dates. The
 * single-batch path checks that the payment batch is closed and not already sent (unless it was
 * reversed), then generates and publishes one integration batch. The date path creates a new async
 * task (or a new execution of an existing one on retry), sends a STARTED notification and hands
 * over to integrarDatas. integrarDatas checks the days, publishes patrimonial data for all dates
 * at once, then runs four financial steps per date and finally hands the movements to
 * integrarData. Any exception there resets the movements to TRIBUTACAO, marks the execution as
 * failed and sends a FAILED notification on the same notification id.
 */
package br.com.ralronex.tributos.service.integracaocontabil;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.publisher.Publisher;
import br.com.ralronex.tributos.domain.integracaocontabil.IntegracaoPatrimonial;
import br.com.ralronex.tributos.domain.integracaocontabil.LoteIntegracaoContabil;
import br.com.ralronex.tributos.domain.movimentacaodiaria.MovimentacaoDiaria;
import br.com.ralronex.tributos.domain.movimentacaodiaria.SituacaoMovimentacaoDiaria;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.SituacaoPagamentoLote;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincrona;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoParametro;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.IntegracaoContabilPayload;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteIntegracaoContabilDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteItemIntegracaoContabilDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.SituacaoIntegracaoContabil;
import br.com.ralronex.tributos.dto.integracaocontabil.SolicitacaoIntegracaoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.TipoMovimento;
import br.com.ralronex.tributos.service.MovimentacaoDiariaService;
import br.com.ralronex.tributos.service.NotificacaoService;
import br.com.ralronex.tributos.service.PagamentoLoteService;
import br.com.ralronex.tributos.service.TarefaAssincronaService;
import br.com.ralronex.tributos.util.DateUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class IntegracaoContabilService {

	private static final Logger LOGGER = LoggerFactory.getLogger(IntegracaoContabilService.class);
	/**
	 * Used only to show the date as day/month/year in the open-batch error raised by
	 * integrarPagamentos.
	 */
	private static final DateTimeFormatter formatterUserDate = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final String ID_ANO = "%d/%d";

	/**
	 * All final fields are filled by the Lombok-generated constructor, so Spring injects every
	 * collaborator through it.
	 */
	private final MovimentacaoDiariaService movimentacaoDiariaService;
	private final LoteIntegracaoContabilService loteIntegracaoContabilService;
	private final LoteItemIntegracaoContabilService loteItemIntegracaoContabilService;
	private final PagamentoLoteService pagamentoLoteService;
	private final Publisher publisher;
	private final IntegracaoPatrimonialService integracaoPatrimonialService;
	private final TarefaAssincronaService tarefaAssincronaService;
	private final NotificacaoService notificacaoService;

	/**
	 * Throws EloValidationException when the id does not exist. Otherwise the items are fetched
	 * separately, by batch id and the batch's own tipoLote, and attached to the batch DTO before
	 * it is returned.
	 */
	public LoteIntegracaoContabilDTO loadInformacoesLote(Long id) {
		LoteIntegracaoContabil lote = loteIntegracaoContabilService.findById(id)
				.orElseThrow(() -> new EloValidationException(String.format("Lote %d não encontrado.", id)));
		List<LoteItemIntegracaoContabilDTO> itens = loteItemIntegracaoContabilService.findItensIntegracao(id, lote.getTipoLote());
		LoteIntegracaoContabilDTO loteIntegracao = lote.toDTO();
		loteIntegracao.setItens(itens);
		return loteIntegracao;
	}

    /**
     * Only the PAGAMENTO movement type is handled. Any other type falls through to
     * NotImplementedException, so callers must be ready for that exception.
     */
    @Transactional
    public LoteIntegracaoContabil integrarLote(SolicitacaoIntegracaoDTO solicitacaoIntegracaoDTO) {

		if (TipoMovimento.PAGAMENTO.equals(solicitacaoIntegracaoDTO.getTipo())) {
			// Valida se o lote está fechado e se já foi integrado com a contabilidade.
	        PagamentoLote pagamentoLote = pagamentoLoteService.findByPagamentoLote(solicitacaoIntegracaoDTO.getEntidade(),
	                solicitacaoIntegracaoDTO.getExercicio(), solicitacaoIntegracaoDTO.getLote());
	        if (SituacaoPagamentoLote.ABERTO.equals(pagamentoLote.getSituacao())) {
				throw new EloValidationException(String.format("Não é possível integrar lote em aberto %d/%d.", pagamentoLote.getId().getLote(), pagamentoLote.getId().getExercicio()));
	        }
	        LoteIntegracaoContabil loteIntegracaoContabil = loteIntegracaoContabilService.findLoteIntegracaoByPagamentoLoteId(pagamentoLote);
	        // A missing integration batch means the payment batch was never sent. An existing one
	        // blocks a new send unless its situation is ESTORNADO_CONTABILIDADE, so a reversed
	        // batch can be integrated again while any other situation raises a validation error.
	        if (Objects.nonNull(loteIntegracaoContabil) && !SituacaoIntegracaoContabil.ESTORNADO_CONTABILIDADE.equals(loteIntegracaoContabil.getSituacaoIntegracaoContabil())) {
	        	throw new EloValidationException(String.format("Não é possível integrar lote %d/%d já enviado para a contabilidade.", loteIntegracaoContabil.getLote(), loteIntegracaoContabil.getExercicio()));
	        }
			return solicitaIntegracaoLotePagamento(pagamentoLote);
		}
		throw new NotImplementedException(String.format("Integração para o tipo de movimento %s não implementada.", solicitacaoIntegracaoDTO.getTipo().getDescricao()));
	}

	@Async
	@Transactional
	public void integrarDatasAssincrono(List<LocalDate> datasSelecionadas, UserSecurityDTO userSecurityDTO) {
		this.integrarDatasEmTarefaAssincrona(datasSelecionadas, userSecurityDTO);
	}

	@Transactional
	public void integrarDatasEmTarefaAssincrona(List<LocalDate> datasSelecionadas, UserSecurityDTO userSecurityDTO) {
		// A new task and its first execution are created from the selected dates. The retry path
		// later rebuilds the dates from this task's DATA_INTEGRACAO parameters.
		TarefaAssincronaExecucao execucao = tarefaAssincronaService.criarTarefaAssincronaIntegracaoContabil(
				datasSelecionadas
		);
		Long tarefa = execucao.getTarefaAssincrona().getId();
		String datasString = datasSelecionadas.stream()
				.map(LocalDate::toString)
				.collect(Collectors.joining(", "));
		String detalhe = String.format("Datas selecionadas para integração: %s", datasString);
		// The id returned here is passed down so the later FAILED or COMPLETED message targets the
		// same notification. This first send uses Optional.empty() because no notification exists
		// yet.
		Optional<UUID> notificationId = notificacaoService.send(
				String.format("Iniciada a integração contábil de dias da tarefa %s", tarefa),
				detalhe,
				execucao.getTarefaAssincrona(),
				Optional.empty(),
				userSecurityDTO,
				NotificationStatus.STARTED
		);
		this.integrarDatas(datasSelecionadas, execucao, userSecurityDTO, notificationId);
	}

	/**
	 * Same async-to-transactional delegation as integrarDatasAssincrono, for rerunning an existing
	 * task.
	 */
	@Async
	@Transactional
	public void retryIntegrarDatasAssincrono(Long tarefa, UserSecurityDTO userSecurityDTO) {
		this.retryIntegrarDatasEmTarefaAssincrona(tarefa, userSecurityDTO);
	}

	@Transactional
	public void retryIntegrarDatasEmTarefaAssincrona(Long tarefa, UserSecurityDTO userSecurityDTO) {
		// Reuses the stored task and opens a new execution on it, so a retry is recorded as
		// another execution of the same task.
		TarefaAssincrona tarefaAssincrona = tarefaAssincronaService.findOne(tarefa);
		TarefaAssincronaExecucao execucao = tarefaAssincronaService.criarNovaExecucao(tarefaAssincrona);
		// Only parameters with key DATA_INTEGRACAO and type DATA become dates, parsed by
		// DateUtils, and other parameters are ignored. The dates keep the order of the parameter
		// list, which sets the per-day processing order below.
		List<LocalDate> datas = tarefaAssincrona.getParametros().stream()
				.filter(parametro ->
						"DATA_INTEGRACAO".equals(parametro.getChave()) &&
								TipoParametro.DATA.equals(parametro.getTipo())
				)
				.map(parametro -> DateUtils.stringToLocalDate(parametro.getValor()))
				.collect(Collectors.toList());
		String datasString = datas.stream()
				.map(LocalDate::toString)
				.collect(Collectors.joining(", "));
		String detalhe = String.format("Datas selecionadas para integração: %s", datasString);
		Optional<UUID> notificationId = notificacaoService.send(
				String.format("Iniciada nova tentativa da integração contábil de dias da tarefa %s", tarefa),
				detalhe,
				execucao.getTarefaAssincrona(),
				Optional.empty(),
				userSecurityDTO,
				NotificationStatus.STARTED
		);
		this.integrarDatas(datas, execucao, userSecurityDTO, notificationId);
	}

	/**
	 * Runs the whole integration for the given dates inside one try block, so the first failure
	 * stops every remaining step and date.
	 */
	@Transactional
	public void integrarDatas(
			List<LocalDate> datasSelecionadas,
			TarefaAssincronaExecucao execucao,
			UserSecurityDTO userSecurityDTO,
			Optional<UUID> notificationId
	) {
		LOGGER.info("Início da integração contábil de dias");
		Long tarefa = execucao.getTarefaAssincrona().getId();
		// Starts as an empty list so the catch block has a non-null list to reset even when the
		// situation check itself throws before assigning it.
		List<MovimentacaoDiaria> movimentacoesDiarias = new ArrayList<>();
		try {
			// Verificando se existe alguma data que está em uma situação que não pode ser integrada
			movimentacoesDiarias = movimentacaoDiariaService.verificaSituacaoParaIntegracaoContabil(
					datasSelecionadas, userSecurityDTO.getPreferredUsername()
			);
			// Integra as informações patrimoniais de todas as datas juntas
			this.solicitaIntegracaoPatrimonial(datasSelecionadas);
			// Integra as informações financeiras dias a dia:
			LOGGER.debug("Iniciando integração financeira");
			// For each date the order is fixed: payments, payment reversals, payment
			// rehabilitations, then credit reversals. Dates are handled in list order, and an
			// exception on one date skips all later dates.
			datasSelecionadas.forEach(data -> {
				LOGGER.debug("Iniciando integração financeira do dia {}", data);
				// integra pagamentos
				this.integrarPagamentos(data);
				LOGGER.debug("Realizada integração de pagamentos");
				// integra estorno de pagamentos
				this.solicitaIntegracaoEstornoPagamento(data);
				LOGGER.debug("Realizada integração de estornos de pagamentos");
				this.solicitaIntegracaoReabilitacaoPagamento(data);
				LOGGER.debug("Realizada integração de reabilitação de pagamentos");
				// integra estorno de creditos
				this.solicitaIntegracaoLoteEstornoCredito(data);
				LOGGER.debug("Realizada integração de estornos de creditos");
			});

			// Reached only after every date finished without an exception, so the movements are
			// handed over once for the whole selection.
			movimentacaoDiariaService.integrarData(movimentacoesDiarias);
		} catch (Exception exception) {
			LOGGER.error("Erro na integração contábil de dias: {}", exception.getMessage());
			// Puts the movements found by the initial check back into the TRIBUTACAO situation. If
			// that check itself failed, the list is empty and nothing changes.
			movimentacaoDiariaService.updateSituacaoMovimentacoesDiarias(movimentacoesDiarias, SituacaoMovimentacaoDiaria.TRIBUTACAO);
			tarefaAssincronaService.marcarExecucaoComErro(execucao, exception.getMessage());
			notificacaoService.send(
					String.format("Ocorreu um erro na integração contábil de dias da tarefa %s", tarefa),
					exception.getMessage(),
					execucao.getTarefaAssincrona(),
					notificationId,
					userSecurityDTO,
					NotificationStatus.FAILED
			);
			// Returning here skips finalizarExecucao and the COMPLETED notification, so the
			// execution stays marked with the error message.
			return;
		}
		// Success path: the execution is finalized before the COMPLETED notification is sent on
		// the notification started earlier.
		tarefaAssincronaService.finalizarExecucao(execucao);
		notificacaoService.send(
				String.format("Finalizada a integração contábil de dias da tarefa %s", tarefa),
				"Todos os dias foram integrados com sucesso",
				execucao.getTarefaAssincrona(),
				notificationId,
				userSecurityDTO,
				NotificationStatus.COMPLETED
		);
		LOGGER.info("Término da integração contábil de dias");
	}

	/**
	 * Publishes an existing batch again without generating a new one. Only batches in
	 * AGUARDANDO_CONTABILIZACAO are accepted, and the payload comes from lote.toPayload() rather
	 * than the id and situation payload built in this class.
	 */
	public void republish(Long idLote) {
		LoteIntegracaoContabil lote = loteIntegracaoContabilService.findById(idLote)
				.orElseThrow(() -> new EloValidationException(String.format("Lote %d não encontrado.", idLote)));
		if (!SituacaoIntegracaoContabil.AGUARDANDO_CONTABILIZACAO.equals(lote.getSituacaoIntegracaoContabil())) {
			throw new EloValidationException(String.format("Apenas lotes com status %s podem ser reenviados.", SituacaoIntegracaoContabil.AGUARDANDO_CONTABILIZACAO.getDescricao()));
		}
		publisher.publish(OutboxActions.CREATED, lote.toPayload());
	}

	// Método auxiliar para processar os pagamentos durante a integração contábil.
	private void integrarPagamentos(LocalDate data) {
		LOGGER.info("Integrando pagamentos " + data);
		List<PagamentoLote> lotes = pagamentoLoteService.findAllNotIntegradoByDataMovimentoAndSituacao(data);
		// Collects open batches as lote/exercicio joined by commas. For example, open batches 5
		// and 7 of exercise 2024 give "5/2024,7/2024", and the whole date fails before any batch
		// of that day is published.
		String lotesAbertos = lotes.stream()
				.filter(lote -> SituacaoPagamentoLote.ABERTO.equals(lote.getSituacao()))
				.map(lote -> String.format("%d/%d", lote.getId().getLote(), lote.getId().getExercicio()))
				.collect(Collectors.joining(","));
		if (!lotesAbertos.isEmpty()) {
			throw new EloValidationException(String.format("Data %s possuí lote(s) em aberto %s.", data.format(formatterUserDate), lotesAbertos));
		}
		// Reached only when no batch of the date is open, so every batch returned by the query
		// gets its own integration batch and payload.
		lotes.forEach(this::solicitaIntegracaoLotePagamento);
	}

	/**
	 * Shared by integrarLote and integrarPagamentos. The integration batch is generated first so
	 * its id and situation can go into the payload, which carries only those two values.
	 */
	private LoteIntegracaoContabil solicitaIntegracaoLotePagamento(PagamentoLote pagamentoLote) {
		LoteIntegracaoContabil loteIntegracaoContabil = loteIntegracaoContabilService.geraLoteIntegracaoPagamento(pagamentoLote);

		IntegracaoContabilPayload integracaoContabilPayload = new IntegracaoContabilPayload();
		integracaoContabilPayload.setId(loteIntegracaoContabil.getId());
		integracaoContabilPayload.setSituacao(loteIntegracaoContabil.getSituacaoIntegracaoContabil());
		publisher.publish(OutboxActions.CREATED, integracaoContabilPayload);
		LOGGER.info("Payload de Integração Contábil (Pagamento) enviado para publicação - ID {}", integracaoContabilPayload.getId());
		return loteIntegracaoContabil;
	}

	private void solicitaIntegracaoEstornoPagamento(LocalDate dataEstorno) {
		LOGGER.info("Integrando estorno de pagamentos " + dataEstorno);
		// One integration batch comes back per reversal found for the date. Each is published
		// separately with its id and situation, and an empty list publishes nothing.
		List<LoteIntegracaoContabil> lotesIntegracaoContabil = loteIntegracaoContabilService.geraIntegracaoEstornoPagamento(dataEstorno);
		lotesIntegracaoContabil.forEach(loteIntegracaoContabil -> {
			IntegracaoContabilPayload integracaoContabilPayload = new IntegracaoContabilPayload();
			integracaoContabilPayload.setId(loteIntegracaoContabil.getId());
			integracaoContabilPayload.setSituacao(loteIntegracaoContabil.getSituacaoIntegracaoContabil());
			publisher.publish(OutboxActions.CREATED, integracaoContabilPayload);
			LOGGER.info("Payload de Integração Contábil (Estorno Pagamento) enviado para publicação - ID {}", integracaoContabilPayload.getId());
		});
	}

	private void solicitaIntegracaoReabilitacaoPagamento(LocalDate dataReabilitacao) {
		LOGGER.info("Integrando reabilitacao de pagamento " + dataReabilitacao);
		// Same generate-then-publish pattern as the reversal step, for rehabilitated payments of
		// the date.
		List<LoteIntegracaoContabil> lotesIntegracaoContabil = loteIntegracaoContabilService.geraIntegracaoReabilitacaoPagamento(dataReabilitacao);
		lotesIntegracaoContabil.forEach(loteIntegracaoContabil -> {
			IntegracaoContabilPayload integracaoContabilPayload = new IntegracaoContabilPayload();
			integracaoContabilPayload.setId(loteIntegracaoContabil.getId());
			integracaoContabilPayload.setSituacao(loteIntegracaoContabil.getSituacaoIntegracaoContabil());
			publisher.publish(OutboxActions.CREATED, integracaoContabilPayload);
			LOGGER.info("Payload de Integração Contábil (Reabilitação Pagamento) enviado para publicação - ID {}", integracaoContabilPayload.getId());
		});
	}

	private void solicitaIntegracaoLoteEstornoCredito(LocalDate dataEstorno) {
		LOGGER.info("Integrando estorno de credito " + dataEstorno);
		// Same pattern for credit reversals, the last financial step run for each date.
		List<LoteIntegracaoContabil> lotesIntegracaoContabil = loteIntegracaoContabilService.geraIntegracaoEstornoCredito(dataEstorno);
		lotesIntegracaoContabil.forEach(loteIntegracaoContabil -> {
			IntegracaoContabilPayload integracaoContabilPayload = new IntegracaoContabilPayload();
			integracaoContabilPayload.setId(loteIntegracaoContabil.getId());
			integracaoContabilPayload.setSituacao(loteIntegracaoContabil.getSituacaoIntegracaoContabil());
			publisher.publish(OutboxActions.CREATED, integracaoContabilPayload);
			LOGGER.info("Payload de Integração Contábil (Estorno Crédito) enviado para publicação - ID {}", integracaoContabilPayload.getId());
		});
	}

	private void solicitaIntegracaoPatrimonial(List<LocalDate> datasMovimento) {
		LOGGER.info("Iniciando integracao patrimonial");
		// Generated once for all dates together rather than per day. Each resulting record is
		// published through its own toPayload, one message per record.
		List<IntegracaoPatrimonial> integracoesPatrimoniais = integracaoPatrimonialService.geraIntegracaoPatrimonial(datasMovimento);
		LOGGER.debug("Iniciando envio das mensagens da integração patrimonial para a fila");
		integracoesPatrimoniais.forEach(integracaoPatrimonial -> publisher.publish(OutboxActions.CREATED, integracaoPatrimonial.toPayload()));
		LOGGER.debug("Finalizou envio das mensagens da integração patrimonial para a fila");
	}
}

/*
 * Verifies the rows (sequences) of a payment-return batch and posts them. Each row is matched to a
 * bloqueto, its surcharges are recalculated as of the payment date, the amount paid is compared
 * with the amount due, and the row is classified by a TipoMensagem whose classification becomes
 * its situação. A whole batch can be verified in an asynchronous task that sends start, completion
 * and failure notifications. Manual actions (authorize underpayment, correct the nosso número,
 * grant a discount) check the batch and the row's current message permission before changing the
 * row, and the first two then re-verify it. Posting generates the payment, runs follow-up
 * validations and closes the batch once every sequence is posted. A failure while verifying a row
 * or generating a payment is recorded on that row as ERRO_NAO_IDENTIFICADO and is not rethrown.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.TipoArquivoRetornoPagamento;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;
import br.com.ralronex.tributos.domain.pagamento.SituacaoPagamentoLote;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagem;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagemEnum;
import br.com.ralronex.tributos.dto.AtualizaMotivoDeducaoDTO;
import br.com.ralronex.tributos.dto.AtualizaNossoNumeroDTO;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.pagamento.BaixaAutomaticaDetalheDTO;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor taking every final field below, which Spring uses to inject the
 * collaborating services.
 */
@Service
@AllArgsConstructor
public class ProcessaPagamentoLoteService {


    private static final Logger LOG = LoggerFactory.getLogger(ProcessaPagamentoLoteService.class);

    private final PagamentoLoteService pagamentoLoteService;
    private final BloquetoService bloquetoService;
    private final BaixaAutomaticaDetalheService baixaAutomaticaDetalheService;
    private final TipoMensagemService tipoMensagemService;
    private final MotivoDeducaoService motivoDeducaoService;
    private final PagamentoService pagamentoService;
    private final ProcessaPagamentoLoteSuperSimplesService processaPagamentoLoteSuperSimplesService;
    private final TransferenciaItbiService transferenciaItbiService;
    private final ProcessaPagamentoLoteSiafiService processaPagamentoLoteSiafiService;
    private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;
    private final ParcelamentoService parcelamentoService;
    private final CalculoAcrescimoService calculoAcrescimoService;
    private final TarefaAssincronaService tarefaAssincronaService;
    private final NotificacaoService notificacaoService;
    private final UsuarioService usuarioService;
    private final ProtestoService protestoService;

    /**
     * Spring runs this on another thread and in a transaction only when it is called through the
     * bean's proxy. Every exception is caught inside, so nothing reaches the caller. Because the
     * exception does not leave the method, the work done before the failure is committed together
     * with the error mark on the task execution.
     */
    @Async
    @Transactional
    public void verificarLoteTarefa(PagamentoLoteId pagamentoLoteId, UserSecurityDTO userSecurityDTO) {
        LOG.debug("Criação da tarefa VERIFICACAO_PAGAMENTO_LOTE para o pagamento {}", pagamentoLoteId);
        // The task execution is created before any verification, and its task id is what the
        // notification texts show.
        final TarefaAssincronaExecucao execucao = tarefaAssincronaService.createTarefaAssincronaVerificacaoPamanentoLote(pagamentoLoteId.toString());
        final Long tarefa = execucao.getTarefaAssincrona().getId();
        // The id returned by this first send is passed to the completion or failure send. This
        // first send passes Optional.empty() instead.
        final Optional<UUID> notificacaoId = notificacaoService.send("Verificando Lote de Pagamento",
            String.format("Iniciando a verificação do Pagamento em Lote %s",
                tarefa),
            execucao.getTarefaAssincrona(),
            Optional.empty(), userSecurityDTO, NotificationStatus.STARTED);
        try {
            LOG.debug("Iniciando verificação do lote pagamento [entidade:{},exercicio:{},lote:{}]", pagamentoLoteId.getEntidade(),
                pagamentoLoteId.getExercicio(),
                pagamentoLoteId.getLote());

            // The returned DTO list is discarded here. Only the rows saved inside verificarLote
            // matter to the task.
            verificarLote(pagamentoLoteId.getEntidade(), pagamentoLoteId.getExercicio(), pagamentoLoteId.getLote());

            LOG.debug("Finalizada com sucesso a verificação do Pagamento em Lote da tarefa {}", tarefa);
            // The execution is finished before the completion notice is sent, so a failure in
            // finishing it goes to the catch and is reported as FAILED.
            tarefaAssincronaService.finalizarExecucao(execucao);
            notificacaoService.send("Finalizada verificação do Lote de Pagamento",
                String.format("Finalizada com sucesso a verificação do Pagamento em Lote da tarefa %s.",
                    tarefa),
                execucao.getTarefaAssincrona(),
                notificacaoId, userSecurityDTO, NotificationStatus.COMPLETED);
        } catch (Exception e) {
            LOG.debug("Ocorreu um erro na verificação do Pagamento em Lote da tarefa {}", tarefa);
            // This path does not log the exception itself. Only its message is kept on the
            // execution.
            tarefaAssincronaService.marcarExecucaoComErro(execucao, e.getMessage());
            notificacaoService.send("Erro na verificação do Lote de Pagamento",
                String.format("Ocorreu um erro na verificação do Pagamento em Lote da tarefa %s", tarefa),
                execucao.getTarefaAssincrona(), notificacaoId, userSecurityDTO, NotificationStatus.FAILED);
        }
    }

    /**
     * The lot's situação is checked first, and if that check throws, no row is touched. Each row
     * is verified and saved on its own, so one failing row does not stop the others. The returned
     * list holds the DTOs of all processed rows, including those marked with an error.
     */
    public List<BaixaAutomaticaDetalheDTO> verificarLote(Long entidade, Long exercicio, Long lote) {
        final PagamentoLote pagamentoLote = pagamentoLoteService.findByPagamentoLote(entidade, exercicio, lote);
        pagamentoLote.verificaSituacaoLote();

        // The surcharge lookup lists are built once and shared by every row of the batch instead
        // of being rebuilt for each one.
        ListasNecessariasCalculaAcrescimoDTO listasNecessariasCalculaAcrescimoDTO = calculoAcrescimoService.createNecessariasCalculaAcrescimo();
        return baixaAutomaticaDetalheService.findByPagamentoLote(pagamentoLote)
            .stream()
            .filter(baixaAutomaticaDetalhe -> baixaAutomaticaDetalhe.getSituacao().permiteVerificacao())
            .map(baixaAutomaticaDetalhe -> {
                try {
                    // verificarLoteSequencia changes the same row object it returns, so the row is
                    // saved with its new classification.
                    return baixaAutomaticaDetalheService.save(verificarLoteSequencia(baixaAutomaticaDetalhe, listasNecessariasCalculaAcrescimoDTO), null);
                } catch (Exception e) {
                    LOG.error("Erro ao fazer a verificacao do lote sequencia de id {}", baixaAutomaticaDetalhe.getId(), e);
                    final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.ERRO_NAO_IDENTIFICADO);
                    // The row may already hold a boleto and value set by verificarLoteSequencia
                    // before it failed, and those changes are saved together with the error
                    // message.
                    baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
                    baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
                    baixaAutomaticaDetalhe.setMensagem(e.getMessage());
                    return baixaAutomaticaDetalheService.save(baixaAutomaticaDetalhe, null);
                }
            })
            .map(BaixaAutomaticaDetalheDTO::of)
            .collect(Collectors.toList());
    }

    /**
     * Super Simples rows find their boleto from the raw detail line. All other file types find it
     * by the row's nosso número.
     */
    private Optional<Bloqueto> getBoleto(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        if (TipoArquivoRetornoPagamento.SUPER_SIMPLES.equals(baixaAutomaticaDetalhe.getPagamentoLote().getTipoArquivo())) {
            // No Super Simples o boleto é identificado por um trecho de posição fixa do detalhe
            final String sequencia = StringUtils.substring(baixaAutomaticaDetalhe.getDetalhe(), 461, 478);
            // StringUtils.substring does not throw on a short detail: it returns a truncated or
            // empty string, or null for a null detail, and that result is what gets looked up.
            return baixaAutomaticaDetalheService.getBoletoPagoSuperSimples(sequencia);
        }
        return bloquetoService.findByNossoNumero(baixaAutomaticaDetalhe.getNossoNumero());
    }

    /**
     * When a boleto is found, the checks run in this order and the first match wins: no debits,
     * zero total, overpaid, underpaid and not yet handled, duplicate payment, then validated or
     * discount granted. For example, with 100.00 due and a convenio limit of 0.50: 100.50 paid is
     * overpaid by 0.50. 99.80 paid is 0.20 short and gets an automatic discount if a default
     * motive is configured. 99.00 paid is 1.00 short and is marked as paid short by 1.00.
     */
    private BaixaAutomaticaDetalhe verificarLoteSequencia(final BaixaAutomaticaDetalhe baixaAutomaticaDetalhe,
        ListasNecessariasCalculaAcrescimoDTO listasNecessariasCalculaAcrescimoDTO) {
        LOG.debug("Verificando lote sequencia {}", baixaAutomaticaDetalhe.getId());


        Optional<Bloqueto> bloqueto = getBoleto(baixaAutomaticaDetalhe);

        if (bloqueto.isPresent()) {

            // The boleto is attached before any check, so every early return below still carries
            // the boleto and the recalculated value.
            baixaAutomaticaDetalhe.setBoleto(bloqueto.get());
            // Surcharges are computed as of the payment date, not today, so the amount due matches
            // the day the payment was made.
            bloquetoService.calcularAcrescimos(baixaAutomaticaDetalhe.getBoleto(), baixaAutomaticaDetalhe.getDataPagamento(),
                Optional.ofNullable(listasNecessariasCalculaAcrescimoDTO));
            final BigDecimal valorTotalComAcrescimos = baixaAutomaticaDetalhe.getBoleto().calculaValorBoletoComAcrescimos();
            // The row's value is replaced by the boleto total with surcharges. This is the amount
            // the paid value is compared against.
            baixaAutomaticaDetalhe.setValor(valorTotalComAcrescimos);

            if (bloqueto.get().getDebitos().isEmpty()) {
                final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.BOLETO_SEM_DEBITOS);
                baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
                baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
                baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.BOLETO_SEM_DEBITOS.getDescricao());
                return baixaAutomaticaDetalhe;
            }

            // compareTo ignores scale, so a total of 0.00 is also treated as zero. equals would
            // not treat it that way.
            if (BigDecimal.ZERO.compareTo(valorTotalComAcrescimos) == 0) {
                final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.BOLETO_ZERADO);
                baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
                baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
                baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.BOLETO_ZERADO.getDescricao());
                return baixaAutomaticaDetalhe;
            }

            // A positive difference means overpaid and a negative one means underpaid. For
            // example, 99.80 paid against 100.00 gives -0.20.
            final BigDecimal diferencaValorPago = baixaAutomaticaDetalhe.getValorPago().subtract(valorTotalComAcrescimos);
            // Overpayment is flagged even when a discount or underpayment authorization is already
            // on the row, because this check comes before descontoJaTratado is used.
            if (diferencaValorPago.compareTo(BigDecimal.ZERO) > 0) {
                final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.BOLETO_VALIDADO_PAGO_A_MAIOR);
                baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
                baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
                baixaAutomaticaDetalhe.setMensagemPagoAMaior(diferencaValorPago);
                return baixaAutomaticaDetalhe;
            }

            // These flags are set by setValoresDesconto and autorizarPagamentoAMenor. A later
            // re-verification therefore skips the underpayment branch and ends as
            // DESCONTO_CONCEDIDO.
            final boolean descontoJaTratado = baixaAutomaticaDetalhe.getDescontoConcedido() || baixaAutomaticaDetalhe.getAutorizadoPagoAMenor();

            if (diferencaValorPago.compareTo(BigDecimal.ZERO) < 0 && !descontoJaTratado) {
                final boolean permiteDescontoAutomatico = verificaDescontoDentroDoPermitido(baixaAutomaticaDetalhe, diferencaValorPago);
                // The default motive is looked up for every unhandled underpaid row, even when the
                // difference is over the limit. A non-numeric parameter value throws, and the
                // error ends up on the row through the caller's catch.
                final Optional<MotivoDeducao> motivoDeducaoPadrao = getMotivoDeducaoPagoMenor();
                if (permiteDescontoAutomatico && motivoDeducaoPadrao.isPresent()) {
                    // Whatever setValoresDesconto produces is returned as is, including the
                    // USUARIO_NAO_ENCONTRADO marking when the current user cannot be found.
                    return setValoresDesconto(baixaAutomaticaDetalhe, motivoDeducaoPadrao.get(), TipoMensagemEnum.DESCONTO_CONCEDIDO_AUTOMATICO);
                } else {
                    final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.BOLETO_PAGO_A_MENOR);
                    baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
                    baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
                    // The shortfall is stored as a positive amount: a difference of -1.00 records
                    // 1.00.
                    baixaAutomaticaDetalhe.setMensagemPagoAMenor(diferencaValorPago.abs());
                    return baixaAutomaticaDetalhe;
                }
            }

            // This is reached only when the payment covers the amount due or the underpayment is
            // already handled. A null answer counts as no existing payment.
            if (Boolean.TRUE.equals(pagamentoService.existePagamentoNaoEstornadoByIdBoleto(bloqueto.get().getId()))) {
                final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.BOLETO_PAGO_DUPLICIDADE);
                baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
                baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
                baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.BOLETO_PAGO_DUPLICIDADE.getDescricao());
                return baixaAutomaticaDetalhe;
            }

            if (!descontoJaTratado) {
                final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.BOLETO_VALIDADO);
                baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
                baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
                baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.BOLETO_VALIDADO.getDescricao());
            } else {

                final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.DESCONTO_CONCEDIDO);
                baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
                baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
                baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.DESCONTO_CONCEDIDO.getDescricao());
            }
        } else {

            // With no boleto found, Super Simples and SIAFI rows are handed to their own services,
            // and the rows those services return are used as the result. Rows of any other file
            // type are marked BOLETO_NAO_IDENTIFICADO.
            if (TipoArquivoRetornoPagamento.SUPER_SIMPLES.equals(baixaAutomaticaDetalhe.getPagamentoLote().getTipoArquivo())) {
                return processaPagamentoLoteSuperSimplesService.verificarLoteSequenciaSuperSimples(baixaAutomaticaDetalhe);
            }
            if (TipoArquivoRetornoPagamento.SIAFI.equals(baixaAutomaticaDetalhe.getPagamentoLote().getTipoArquivo())) {
                return processaPagamentoLoteSiafiService.verificarLoteSequencia(baixaAutomaticaDetalhe);
            }
            final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.BOLETO_NAO_IDENTIFICADO);
            baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
            baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
            baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.BOLETO_NAO_IDENTIFICADO.getDescricao());
        }

        return baixaAutomaticaDetalhe;
    }

    /**
     * A missing parameter or a blank value gives an empty Optional, because mapping to null
     * empties it. A value that is not a number makes Long.valueOf throw NumberFormatException. A
     * numeric id with no matching motive also gives empty.
     */
    private Optional<MotivoDeducao> getMotivoDeducaoPagoMenor() {
        return parametroEntidadeExercicioService
            .findByModuloAndParametro(
                ModuloEnum.MODULO_TRIBUTARIO,
                ParametroEntidadeExercicioEnum.MOTIVO_DEDUCAO_PAGO_MENOR
            )
            .map(ParametroEntidadeExercicio::getValor)
            .map(s -> StringUtils.isBlank(s) ? null : Long.valueOf(s))
            .flatMap(motivoDeducaoService::findById);
    }

    /**
     * The limit comes from the convenio of the boleto's model and is inclusive. With a limit of
     * 0.50, a shortfall of exactly 0.50 is allowed and one of 0.51 is not.
     */
    private boolean verificaDescontoDentroDoPermitido(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe, BigDecimal diferencaValorPago) {
        final BigDecimal diferencaMaximaPermitida = baixaAutomaticaDetalhe.getBoleto().getModeloBloqueto().getConvenio().getMaximaDiferencaValor();
        return diferencaValorPago.abs().compareTo(diferencaMaximaPermitida) <= 0;
    }

    /**
     * The row is flagged as authorized, saved, and then re-verified through verificar. With the
     * flag set, an underpaid row skips the underpayment branch and, unless it is a duplicate, ends
     * as DESCONTO_CONCEDIDO. The returned DTO reflects that result, not the
     * AUTORIZADO_PAGO_A_MENOR state saved here.
     */
    public BaixaAutomaticaDetalheDTO autorizarPagamentoAMenor(final BaixaAutomaticaDetalheId baixaAutomaticaDetalheId) {
        final BaixaAutomaticaDetalhe baixaAutomaticaDetalhe = findBaixaAutomaticaDetalhe(baixaAutomaticaDetalheId.getEntidade(), baixaAutomaticaDetalheId
            .getExercicio(), baixaAutomaticaDetalheId.getLote(), baixaAutomaticaDetalheId.getSequenciaArquivo());

        // Any lot or permission check that throws here leaves the row unchanged, because nothing
        // has been set yet.
        baixaAutomaticaDetalhe.getPagamentoLote().verificaSituacaoLote();

        // Only an explicit false refuses the action. A null permission lets it go ahead.
        if (Boolean.FALSE.equals(baixaAutomaticaDetalhe.getTipoMensagem().getPermitePagoAMenor())) {
            throw new EloValidationException(String.format("Sequência %d com situação %d-%s não permite pagamento a menor",
                baixaAutomaticaDetalhe.getId().getSequenciaArquivo(),
                baixaAutomaticaDetalhe.getTipoMensagem().getId(),
                baixaAutomaticaDetalhe.getTipoMensagem().getDescricao()));
        }

        final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.AUTORIZADO_PAGO_A_MENOR);
        baixaAutomaticaDetalhe.setAutorizadoPagoAMenor(Boolean.TRUE);

        // The same user name is recorded both as the authorizer and as the last user who changed
        // the row.
        final String userAise = SecurityUtils.getUserAise();
        baixaAutomaticaDetalhe.setUsuarioAutorizacaoPagoAMenor(userAise);
        baixaAutomaticaDetalhe.setDataAutorizacaoPagoAMenor(LocalDate.now());
        baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
        baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
        baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.AUTORIZADO_PAGO_A_MENOR.getDescricao());
        baixaAutomaticaDetalhe.setDataAlteracao(LocalDate.now());
        baixaAutomaticaDetalhe.setUsuarioAlteracao(userAise);
        baixaAutomaticaDetalhe.setAlterado(Boolean.TRUE);
        // verificar looks the row up again by id, so the authorization is saved before that
        // lookup.
        baixaAutomaticaDetalheService.save(baixaAutomaticaDetalhe, null);

        return verificar(baixaAutomaticaDetalhe.getId());
    }

    /**
     * Builds the composite id from its four parts and delegates to the lookup that throws when no
     * row exists.
     */
    private BaixaAutomaticaDetalhe findBaixaAutomaticaDetalhe(Long entidade, Long exercicio, Long lote, Long sequencia) {
        final BaixaAutomaticaDetalheId id = BaixaAutomaticaDetalheId.of(entidade, exercicio, lote, sequencia);
        return findBaixaAutomaticaDetalhe(id);
    }

    /**
     * For Super Simples the new number is stored exactly as typed, since those rows find their
     * boleto from the detail line rather than from the nosso número. For every other file type the
     * number must match an existing bloqueto, and the bloqueto's own nosso número is stored. The
     * row is then saved and re-verified.
     */
    public BaixaAutomaticaDetalheDTO atualizarNossoNumero(AtualizaNossoNumeroDTO atualizaNossoNumero) {
        final BaixaAutomaticaDetalhe baixaAutomaticaDetalhe = findBaixaAutomaticaDetalhe(atualizaNossoNumero.getEntidade(), atualizaNossoNumero.getExercicio(),
            atualizaNossoNumero.getLote(), atualizaNossoNumero.getSequencia());

        baixaAutomaticaDetalhe.getPagamentoLote().verificaSituacaoLote();

        if (Boolean.FALSE.equals(baixaAutomaticaDetalhe.getTipoMensagem().getPermiteCorrecaoNossoNumero())) {
            throw new EloValidationException(String.format("Sequência %d com situação %d-%s não permite atualização do nosso número",
                baixaAutomaticaDetalhe.getId().getSequenciaArquivo(),
                baixaAutomaticaDetalhe.getTipoMensagem().getId(),
                baixaAutomaticaDetalhe.getTipoMensagem().getDescricao()));
        }

        final String novoNossoNumero = TipoArquivoRetornoPagamento.SUPER_SIMPLES.equals(baixaAutomaticaDetalhe.getPagamentoLote().getTipoArquivo()) ?
            atualizaNossoNumero.getNossoNumero() :
            bloquetoService.findByNossoNumero(atualizaNossoNumero.getNossoNumero())
                .map(Bloqueto::getNossoNumero)
                .orElseThrow(
                    () -> new EloValidationException(String.format("Boleto não encontrado para o Nosso Número %s", atualizaNossoNumero.getNossoNumero())));

        // The old number is copied before it is overwritten. Only the number just before this
        // change is kept, because each call replaces nossoNumeroAntigo.
        baixaAutomaticaDetalhe.setNossoNumeroAntigo(baixaAutomaticaDetalhe.getNossoNumero());
        baixaAutomaticaDetalhe.setNossoNumero(novoNossoNumero);
        baixaAutomaticaDetalhe.setDataAlteracao(LocalDate.now());
        baixaAutomaticaDetalhe.setUsuarioAlteracao(SecurityUtils.getUserAise());
        baixaAutomaticaDetalhe.setAlterado(Boolean.TRUE);

        baixaAutomaticaDetalheService.save(baixaAutomaticaDetalhe, null);

        return verificar(baixaAutomaticaDetalhe.getId());
    }

    /**
     * Throws a validation error naming the sequence when no row has this id.
     */
    private BaixaAutomaticaDetalhe findBaixaAutomaticaDetalhe(BaixaAutomaticaDetalheId id) {
        return baixaAutomaticaDetalheService.findById(id)
            .orElseThrow(() -> new EloValidationException(String.format("Registro não encontrado para sequência %d", id.getSequenciaArquivo())));
    }

    /**
     * Unlike the other manual actions, this one saves the row without re-verifying it. The row
     * ends as DESCONTO_CONCEDIDO, or as USUARIO_NAO_ENCONTRADO when the current user is not found.
     */
    public BaixaAutomaticaDetalheDTO concederDesconto(AtualizaMotivoDeducaoDTO atualizaMotivoDeducaoDTO) {
        final BaixaAutomaticaDetalhe baixaAutomaticaDetalhe = findBaixaAutomaticaDetalhe(atualizaMotivoDeducaoDTO.getEntidade(), atualizaMotivoDeducaoDTO
            .getExercicio(), atualizaMotivoDeducaoDTO.getLote(), atualizaMotivoDeducaoDTO.getSequencia());

        baixaAutomaticaDetalhe.getPagamentoLote().verificaSituacaoLote();

        if (Boolean.FALSE.equals(baixaAutomaticaDetalhe.getTipoMensagem().getPermiteConcederDesconto())) {
            throw new EloValidationException(String.format("Sequência %d com situação %d-%s não permite conceder desconto",
                baixaAutomaticaDetalhe.getId().getSequenciaArquivo(),
                baixaAutomaticaDetalhe.getTipoMensagem().getId(),
                baixaAutomaticaDetalhe.getTipoMensagem().getDescricao()));
        }

        // The motive id comes from the request and must exist, otherwise a validation error is
        // thrown before the row changes.
        final MotivoDeducao motivoDeducao = motivoDeducaoService.findById(atualizaMotivoDeducaoDTO.getMotivoDeducao()).orElseThrow(
            () -> new EloValidationException(String.format("Motivo Dedução não encontrado %d", atualizaMotivoDeducaoDTO.getMotivoDeducao())));


        // The return value is not needed because the row passed in is changed in place and saved
        // on the next line.
        setValoresDesconto(baixaAutomaticaDetalhe, motivoDeducao, TipoMensagemEnum.DESCONTO_CONCEDIDO);

        return BaixaAutomaticaDetalheDTO.of(baixaAutomaticaDetalheService.save(baixaAutomaticaDetalhe, null));
    }

    /**
     * Marks the row as discounted with the given message type and motive, recording the current
     * user and today's date. It does this only when there is a current user name and
     * usuarioService finds it. Otherwise the row is only marked USUARIO_NAO_ENCONTRADO, and its
     * discount flag and motive are left as they were.
     */
    public BaixaAutomaticaDetalhe setValoresDesconto(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe, MotivoDeducao motivoDeducao, TipoMensagemEnum tipoMensagemEnum) {
        String userAise = SecurityUtils.getUserAise();
        if (!Objects.isNull(userAise) && !Objects.isNull(this.usuarioService.findOne(userAise))) {
            final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(tipoMensagemEnum);
            baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
            baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
            baixaAutomaticaDetalhe.setMensagem(tipoMensagemEnum.getDescricao());
            baixaAutomaticaDetalhe.setMotivoDeducao(motivoDeducao);
            baixaAutomaticaDetalhe.setDataAlteracao(LocalDate.now());
            // The change date and the discount date are both set to the same day.
            baixaAutomaticaDetalhe.setDataDesconto(LocalDate.now());
            baixaAutomaticaDetalhe.setAlterado(Boolean.TRUE);
            baixaAutomaticaDetalhe.setDescontoConcedido(Boolean.TRUE);
            baixaAutomaticaDetalhe.setUsuarioDesconto(userAise);
            baixaAutomaticaDetalhe.setUsuarioAlteracao(userAise);
            return baixaAutomaticaDetalhe;
        } else {
            return this.validaUsuarioExisteEmAiseUsuario(baixaAutomaticaDetalhe, userAise);
        }
    }

    /**
     * Sets the situação and message type to USUARIO_NAO_ENCONTRADO and builds the message from the
     * user name, which may be null.
     */
    private BaixaAutomaticaDetalhe validaUsuarioExisteEmAiseUsuario(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe, String userAise) {
        final TipoMensagem tipoMensagem;
        tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.USUARIO_NAO_ENCONTRADO);
        baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
        baixaAutomaticaDetalhe.setMensagemUsuarioNaoEncontrado(userAise);
        baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
        return baixaAutomaticaDetalhe;
    }


    /**
     * Re-verifies a single row with surcharge lookup lists built just for this call. It returns
     * the DTO of the saved row, whether verification succeeded or was recorded as an error.
     */
    public BaixaAutomaticaDetalheDTO verificar(final BaixaAutomaticaDetalheId id) {
        final BaixaAutomaticaDetalhe baixaAutomaticaDetalhe = findBaixaAutomaticaDetalhe(id);
        // The lote and sequence checks are outside the try, so a situação that forbids the
        // verificação is refused to the caller and the sequence keeps it. A failure of the
        // verificação itself is recorded on the sequence instead.
        baixaAutomaticaDetalhe.getPagamentoLote().verificaSituacaoLote();
        baixaAutomaticaDetalhe.verificaSituacaoSequenciaVerificacao();

        try {
            // The returned row is not used. The row fetched above is what gets saved.
            verificarLoteSequencia(baixaAutomaticaDetalhe, calculoAcrescimoService.createNecessariasCalculaAcrescimo());
            return BaixaAutomaticaDetalheDTO.of(baixaAutomaticaDetalheService.save(baixaAutomaticaDetalhe, null));
        } catch (Exception e) {
            LOG.error("Erro ao fazer a verificação da baixa com id {}", id, e);
            final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.ERRO_NAO_IDENTIFICADO);
            baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
            baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
            baixaAutomaticaDetalhe.setMensagem(e.getMessage());
            return BaixaAutomaticaDetalheDTO.of(baixaAutomaticaDetalheService.save(baixaAutomaticaDetalhe, null));
        }
    }

    /**
     * Generates the payment for the row, then validates protested debits and the ITBI transfer,
     * settles any installment contract and constitutes the payment's debits, in that order. On
     * success it returns the row produced by pagamentoService. Any exception along the way is
     * recorded on the row instead of being thrown.
     */
    public BaixaAutomaticaDetalhe geraPagamento(BaixaAutomaticaDetalheId id) {
        try {
            final BaixaAutomaticaDetalhe baixaAutomaticaDetalhe = this.pagamentoService.geraPagamentoBaixaAutomatica(id);
            protestoService.validaDebitoProtestado(baixaAutomaticaDetalhe.getBoleto().getDebitos());
            this.transferenciaItbiService.validaTransferenciaItbi(baixaAutomaticaDetalhe.getPagamento());
            this.parcelamentoService.quitarContratoParcelamento(baixaAutomaticaDetalhe.getPagamento());
            this.pagamentoService.constituirDebitosDoPagamento(baixaAutomaticaDetalhe.getPagamento());
            return baixaAutomaticaDetalhe;
        } catch (Exception e) {
            LOG.error("Erro ao gerar o pagamento da sequencia de id {}", id, e);
            // The row is looked up again because the one from the try block is out of scope here.
            // If this lookup finds nothing, its validation error does propagate.
            final BaixaAutomaticaDetalhe baixaAutomaticaDetalhe = findBaixaAutomaticaDetalhe(id);
            final TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.ERRO_NAO_IDENTIFICADO);
            baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
            baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
            baixaAutomaticaDetalhe.setMensagem(e.getMessage());
            return baixaAutomaticaDetalheService.save(baixaAutomaticaDetalhe, null);
        }
    }

    /**
     * The lot situação, the lot's return file type and the row's own situação are checked before
     * any payment is generated, and a failing check throws with nothing posted. The lot-closing
     * check runs after every attempt, whether the payment succeeded or its error was recorded on
     * the row.
     */
    public BaixaAutomaticaDetalheDTO baixarSequencia(BaixaAutomaticaDetalheId id) {
        final PagamentoLote pagamentoLote = pagamentoLoteService.findByPagamentoLote(id.getEntidade(), id.getExercicio(), id.getLote());
        pagamentoLote.verificaSituacaoLote();
        pagamentoLote.verificaTipoDeArquivoRetorno();

        final BaixaAutomaticaDetalhe baixaAutomaticaDetalhe = findBaixaAutomaticaDetalhe(id);
        baixaAutomaticaDetalhe.verificaSituacaoSequenciaBaixa();

        final BaixaAutomaticaDetalheDTO baixaAutomaticaDetalheDTO = BaixaAutomaticaDetalheDTO.of(geraPagamento(id));
        fechaLoteSeTodasSequenciasBaixadas(pagamentoLote);
        return baixaAutomaticaDetalheDTO;
    }

    /**
     * The lot is set to FECHADO and saved only when the service answers TRUE. A false or null
     * answer leaves the lot open.
     */
    public void fechaLoteSeTodasSequenciasBaixadas(PagamentoLote pagamentoLote) {
        if (Boolean.TRUE.equals(this.baixaAutomaticaDetalheService.todasSequenciasBaixadas(pagamentoLote.getId()))) {
            pagamentoLote.setSituacao(SituacaoPagamentoLote.FECHADO);
            pagamentoLoteService.save(pagamentoLote, null);
        }
    }

}

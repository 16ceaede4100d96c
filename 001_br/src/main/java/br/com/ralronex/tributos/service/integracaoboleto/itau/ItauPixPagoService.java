/*
 * Handles Itaú PIX payments pushed by webhook, and switches the bank-side webhook registration on
 * or off. An incoming JSON batch is parsed into ItauPixPago items. Each item is matched to a
 * Bloqueto by txid, or by a remote end-to-end lookup when the txid is missing. Depending on the
 * convênio's criarLotePgtPix flag, matched items are either paid directly through
 * debitoParcelaService or turned into BaixaAutomaticaDetalhe rows in an open PIX PagamentoLote for
 * the reference date. Each item's outcome becomes an IntegracaoPixPagoDetalhe on the caller's
 * IntegracaoPixPagoLog, and both that log and the end-to-end lookup log are saved in separate
 * transactions.
 */
package br.com.ralronex.tributos.service.integracaoboleto.itau;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.BoletoDebito;
import br.com.ralronex.tributos.domain.BoletoDebitoID;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.MovimentacaoDiariaId;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.ParametroPix;
import br.com.ralronex.tributos.domain.TipoArquivoRetornoPagamento;
import br.com.ralronex.tributos.domain.TipoOperacaoDebito;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoPixPagoDetalhe;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoPixPagoLog;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;
import br.com.ralronex.tributos.domain.pagamento.SituacaoPagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.TipoPagamentoLote;
import br.com.ralronex.tributos.domain.tipomensagem.ClassificacaoTipoMensagem;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagem;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagemEnum;
import br.com.ralronex.tributos.dto.integracaoboleto.ConsultaPixResponseDTO;
import br.com.ralronex.tributos.dto.itau.ItauPixPago;
import br.com.ralronex.tributos.dto.pagamento.ImportacaoPixPagoResultadoDTO;
import br.com.ralronex.tributos.repository.ParametroPixRepository;
import br.com.ralronex.tributos.repository.integracaoboleto.IntegracaoBoletoPixLogRepository;
import br.com.ralronex.tributos.repository.integracaoboleto.IntegracaoPixPagoLogRepository;
import br.com.ralronex.tributos.service.BaixaAutomaticaDetalheService;
import br.com.ralronex.tributos.service.BloquetoService;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.DebitoParcelaService;
import br.com.ralronex.tributos.service.PagamentoLoteService;
import br.com.ralronex.tributos.service.TipoMensagemService;
import br.com.ralronex.tributos.service.ValidaDataMovimentacaoService;
import br.com.ralronex.tributos.service.integracaoboleto.sicoob.PixPagoService;
import br.com.ralronex.tributos.util.AmbienteUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import static br.com.ralronex.tributos.enums.integracaoboleto.TipoIntegracaoBoletoPix.CONSULTA_PIX_E2E;
import static br.com.ralronex.tributos.util.RestTemplateUtils.getRestTemplateComCertificado;
import static br.com.ralronex.tributos.util.RestTemplateUtils.semToken;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.lang.String.format;
import static java.time.format.DateTimeFormatter.ofPattern;
import static java.util.Objects.isNull;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace;

@Service
@Slf4j
@RequiredArgsConstructor
public class ItauPixPagoService implements PixPagoService {

    /**
     * Formats the timestamp part of a generated lot file name as eight date digits, an underscore
     * and six time digits (hour, minute, second).
     */
    private static final DateTimeFormatter FORMATO_NOME_ARQUIVO = ofPattern("yyyyMMdd_HHmmss");

    private final ContextService contextService;

    private final ObjectMapper objectMapper;

    private final TipoMensagemService tipoMensagemService;

    private final BloquetoService bloquetoService;

    private final BaixaAutomaticaDetalheService baixaAutomaticaDetalheService;

    private final PagamentoLoteService pagamentoLoteService;

    private final ValidaDataMovimentacaoService validaDataMovimentacaoService;

    private final ParametroPixRepository parametroPixRepository;

    private final IntegracaoBoletoPixLogRepository integracaoBoletoPixLogRepository;
    private final IntegracaoPixPagoLogRepository integracaoPixPagoLogRepository;

    private final DebitoParcelaService debitoParcelaService;

    private final ItauUtilsService itauUtilsService;

    private final PlatformTransactionManager transactionManager;
    /**
     * Shared by both log-saving methods. With PROPAGATION_REQUIRES_NEW, any running transaction is
     * suspended and the log write commits on its own, so a rollback of the payment processing does
     * not discard the log rows.
     */
    private final TransactionDefinition transactionDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

    private final ConfigurableEnvironment environment;

    @Override
    public Boolean accept(Convenio convenio) {
        // A convênio is accepted when its bank id equals the Itaú bank code; the convênio and its
        // bank must be non-null.
        return Banco.CODIGO_BANCO_ITAU.equals(convenio.getBanco().getId());
    }

    @Override
    public ImportacaoPixPagoResultadoDTO importarPixPago(Convenio convenio, LocalDate dataReferencia) {
        throw new EloValidationException("Integração para receber pix pagos para o banco Itau não implementada.");
    }

    @Override
    public IntegracaoPixPagoLog processarPixPagosWebHook(JsonNode pixPagos, Convenio convenio, IntegracaoPixPagoLog log) {
        // utilizaPix must be exactly TRUE, so null and FALSE both fail; a bank other than Itaú
        // fails too, even if the caller skipped accept.
        if (!TRUE.equals(convenio.getUtilizaPix()) || !Banco.CODIGO_BANCO_ITAU.equals(convenio.getBanco().getId())) {
            throw new EloValidationException(format("Banco %s com convênio %d não possui PIX", convenio.getBanco().getDescricao(), convenio.getId()));
        }
        // Read from the context once and reused for the daily-movement check and for creating a
        // new lot.
        Long entidade = contextService.getEntidadePrincipal();
        List<ItauPixPago> itauPixPagos = ItauPixPago.from(pixPagos, objectMapper);
        // Throws when no item carries a horário. The date and count are set on the log before
        // branching, so they are saved even if processing later fails.
        LocalDate dataReferencia = getDataReferencia(itauPixPagos);
        log.setDataReferencia(dataReferencia);
        log.setQuantidadeRegistros(itauPixPagos.size());

        // In lot mode, a failure on one item is caught and recorded on that item's detail, and the
        // remaining items continue. In direct mode, the first exception stops the loop, is written
        // to the log and is rethrown.
        if (TRUE.equals(convenio.getCriarLotePgtPix())) {
            processaLotePagamentoPix(convenio, log, itauPixPagos, dataReferencia, entidade);
        } else {
            processarPixPago(itauPixPagos, log);
        }

        // Returns the same log instance it received, now filled in; both branches have already
        // persisted it through saveLog.
        return log;
    }

    @Override
    public void togglePixBoletoPagoWebhook(Convenio convenio) {
        // parametroPix may be null; the helpers then yield a null certificate and password, which
        // are passed on to itauUtilsService and the RestTemplate as they are.
        var parametroPix = getParametroPixByEntidade(convenio.getEntidade());
        var certificado = getCertificadoByParametroPix(parametroPix);
        var senhaCertificado = getSenhaCertificadoByParametroPix(parametroPix);
        // The requested state is the inverse of the current flag: an inactive webhook is
        // registered with PUT, an active one is removed with DELETE. This method does not itself
        // change the flag on the convênio.
        boolean status = !convenio.getWebhookPixAtivo();
        if (status) {
            activatePixWebhook(convenio, certificado, senhaCertificado);
        } else {
            deactivatePixWebhook(convenio, certificado, senhaCertificado);
        }
    }

    private byte[] getCertificadoByParametroPix(ParametroPix parametroPix) {
        return Optional.ofNullable(parametroPix).map(ParametroPix::getCertificadoItau).orElse(null);
    }

    private String getSenhaCertificadoByParametroPix(ParametroPix parametroPix) {
        return Optional.ofNullable(parametroPix).map(ParametroPix::getSenhaCertificadoItau).orElse(null);
    }

    private ParametroPix getParametroPixByEntidade(Long entidade) {
        return parametroPixRepository.getByEntidade(entidade);
    }

    private void activatePixWebhook(Convenio convenio, byte[] certificado, String senhaCertificado) {
        try {
            // The OAuth token is requested with the same client certificate that the HTTPS call
            // uses.
            var accessToken = itauUtilsService.getAccessToken(certificado, senhaCertificado, "ActivateWebhook", "activateWebhook");
            // The webhook resource is keyed by the convênio's PIX key under the PIX base URL read
            // from the general parameters.
            String url = format("%s/webhook/%s", itauUtilsService.getParametro(ParametroGeralEnum.BOLETO_ITAU_API_PIX_URL), convenio.getChavePix());
            var body = new HashMap<String, String>();
            // The callback points back to this application and carries the convênio id, so
            // notifications reach the right convênio; for example, convênio 7 yields "<current
            // URL>/api/integracao-boleto/7/webhook".
            body.put("webhookUrl", format("%s/api/integracao-boleto/%d/webhook", AmbienteUtils.getCurrentURL(environment), convenio.getId()));
            HttpEntity<Object> headers = itauUtilsService.createHeaders(accessToken, body, "ActivateWebHook", "");
            getRestTemplateComCertificado(certificado, senhaCertificado).exchange(url, HttpMethod.PUT, headers, JsonNode.class);
        } catch (Exception e) {
            // Any failure, including HTTP errors from the bank, becomes an EloValidationException
            // that carries only the original message, without the cause.
            throw new EloValidationException(format("Erro ao ativar webhook do pix, %s", e.getMessage()));
        }
    }

    private void deactivatePixWebhook(Convenio convenio, byte[] certificado, String senhaCertificado) {
        try {
            var accessToken = itauUtilsService.getAccessToken(certificado, senhaCertificado, "ActivateWebhook", "activateWebhook");
            String url = format("%s/webhook/%s", itauUtilsService.getParametro(ParametroGeralEnum.BOLETO_ITAU_API_PIX_URL), convenio.getChavePix());
            // DELETE is sent with no body; only the token headers are sent.
            HttpEntity<Object> headers = itauUtilsService.createHeaders(accessToken, null, "ActivateWebHook", "");
            getRestTemplateComCertificado(certificado, senhaCertificado).exchange(url, HttpMethod.DELETE, headers, JsonNode.class);
        } catch (Exception e) {
            throw new EloValidationException(format("Erro ao ativar webhook do pix, %s", e.getMessage()));
        }
    }

    private LocalDate getDataReferencia(List<ItauPixPago> itauPixPagos) {
        // Takes the earliest calendar day among items that have a horário and ignores the others.
        // For example, payments at 23:50 on day 10 and at 00:10 on day 11 give day 10, so the
        // whole batch goes into day 10's lot. An empty list, or one with no horários, throws.
        return itauPixPagos.stream()
                .map(ItauPixPago::getHorario)
                .filter(Objects::nonNull)
                .map(LocalDateTime::toLocalDate)
                .min(Comparator.naturalOrder())
                .orElseThrow(() -> new EloValidationException("Não foi possível obter a data de referência dos pix pagos."));
    }

    private void processaLotePagamentoPix(Convenio convenio, IntegracaoPixPagoLog log, List<ItauPixPago> itauPixPagos, LocalDate dataReferencia, Long entidade) {
        try {
            // Returns only the items that became new baixas; duplicates, unmatched items and
            // failed items contribute log details only.
            List<BaixaAutomaticaDetalhe> baixaAutomaticaDetalhes = processarPixPagoLote(itauPixPagos, log);

            // A lot is found or created only when there is at least one new baixa, so a batch made
            // up only of duplicates creates no lot and skips the movement validation.
            if (!baixaAutomaticaDetalhes.isEmpty()) {
                PagamentoLote lote = getPagamentoLote(convenio, dataReferencia, entidade, new ImportacaoPixPagoResultadoDTO());

                // Numbering continues from the highest sequence already in the lot; for example,
                // with a last sequence of 5, three new items get 6, 7 and 8.
                AtomicLong sequence = new AtomicLong(baixaAutomaticaDetalheService.getUltimaSequenciaLote(lote.getId()));
                salvarItensGerados(baixaAutomaticaDetalhes, lote, sequence);

                log.setQuantidadeBaixasGeradas(baixaAutomaticaDetalhes.size());
            }

        } catch (Exception e) {
            // Stores the message plus the full stack trace, then rethrows so the caller sees the
            // failure. The finally block saves the log in both outcomes.
            var mensagemErro = format("%s%n%s", e.getMessage(), getStackTrace(e));
            log.setErro(mensagemErro);
            throw e;
        } finally {
            saveLog(log);
        }
    }

    private void processarPixPago(List<ItauPixPago> itauPixPago, IntegracaoPixPagoLog log) {
        try {
            itauPixPago.forEach(pix -> {
                IntegracaoPixPagoDetalhe detalhe = new IntegracaoPixPagoDetalhe();
                // getBloqueto records the txid, the lookup path and an observation on the detail.
                // A null result means no matching boleto, so the detail is logged without paying
                // anything.
                Bloqueto boleto = getBloqueto(pix, detalhe);
                if (isNull(boleto)) {
                    log.getDetalhes().add(detalhe);
                    return;
                }

                // A boleto can hold several tributos of the same parcela, so distinct, which
                // relies on DebitoParcela equality, makes each parcela get paid once per PIX.
                boleto.getDebitos()
                        .stream()
                        .map(BoletoDebito::getId)
                        .map(BoletoDebitoID::getDebitoParcelaTributo)
                        .map(DebitoParcelaTributo::getDebitoParcela)
                        .distinct()
                        .forEach(debitoParcelaService::pagarParcelaWebHookPix);

                log.getDetalhes().add(detalhe);
            });
        } catch (Exception e) {
            var mensagemErro = format("%s%n%s", e.getMessage(), getStackTrace(e));
            log.setErro(mensagemErro);
            throw e;
        } finally {
            saveLog(log);
        }
    }

    private List<BaixaAutomaticaDetalhe> processarPixPagoLote(List<ItauPixPago> itauPixPago, IntegracaoPixPagoLog log) {
        // Looked up once before streaming and shared by every baixa generated in this batch.
        TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.IMPORTADO);

        return itauPixPago.stream()
                .map(pix -> {
                    IntegracaoPixPagoDetalhe detalhe = new IntegracaoPixPagoDetalhe();
                    // The detail is added before any processing, so every item appears in the log
                    // in input order, including items that fail.
                    log.getDetalhes().add(detalhe);
                    try {
                        Bloqueto boleto = getBloqueto(pix, detalhe);
                        if (isNull(boleto)) {
                            return null;
                        }

                        // A boleto that already has a baixa is skipped, so receiving the same
                        // payment twice does not create a second baixa.
                        if (baixaAutomaticaDetalheService.existsByBoleto(boleto)) {
                            detalhe.setObservacao("Boleto já importado");
                            return null;
                        }

                        detalhe.setObservacao("Boleto importado com sucesso");
                        return getBaixaAutomaticaDetalhe(pix, boleto, tipoMensagem);
                    } catch (Exception ex) {
                        detalhe.setMensagemErro(ex.toString());
                        ItauPixPagoService.log.error("Ocorreu um erro ao processar pix pagos ", ex.getMessage(), ex);
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(toList());
    }

    private Bloqueto getBloqueto(ItauPixPago pix, IntegracaoPixPagoDetalhe detalhe) {
        // The end-to-end id is recorded first, so it is kept even when the later lookups fail.
        detalhe.setE2eid(pix.getEndToEndId());
        if (isNotBlank(pix.getTxid())) {
            detalhe.setTxid(pix.getTxid());
            detalhe.setBuscaPorE2E(FALSE);
        } else {
            // Without a txid, the bank is asked for the payment by its end-to-end id, and
            // buscaPorE2E records which path supplied the txid. Exceptions from this call
            // propagate to the caller of getBloqueto.
            ItauPixPago pagamentoByE2E = getPagamentoByE2E(pix.getEndToEndId());
            detalhe.setTxid(pagamentoByE2E.getTxid());
            detalhe.setBuscaPorE2E(TRUE);
        }
        // Also covers a blank txid returned by the end-to-end lookup.
        if (isBlank(detalhe.getTxid())) {
            detalhe.setObservacao("Não foi possivel encontrar o Txid do pagamento Pix");
            return null;
        }
        Optional<Bloqueto> bloqueto = bloquetoService.findByTxid(detalhe.getTxid());
        if (bloqueto.isEmpty()) {
            detalhe.setObservacao("Não foi possivel encontrar o boleto com o Txid informado");
            return null;
        }
        // The boleto's number, exercício and entidade are copied onto the detail so the log entry
        // identifies the boleto.
        detalhe.setBoleto(bloqueto.get().getBloqueto());
        detalhe.setExercicioboleto(bloqueto.get().getExercicioBloqueto());
        detalhe.setEntidade(bloqueto.get().getEntidade());
        return bloqueto.get();
    }

    /**
     * Builds an imported baixa that pays the full PIX amount as principal: interest, fine and
     * expected value are zero and all difference, discount and credit flags are false. The id,
     * lot, dates and bank data are filled in later by salvarItensGerados.
     */
    private static BaixaAutomaticaDetalhe getBaixaAutomaticaDetalhe(ItauPixPago pix, Bloqueto bloqueto, TipoMensagem tipoMensagem) {
        BaixaAutomaticaDetalhe baixaAutomaticaDetalhe = new BaixaAutomaticaDetalhe();
        baixaAutomaticaDetalhe.setBoleto(bloqueto);
        baixaAutomaticaDetalhe.setNossoNumero(bloqueto.getNossoNumero());
        baixaAutomaticaDetalhe.setSituacao(ClassificacaoTipoMensagem.IMPORTADO);
        baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.IMPORTADO.getDescricao());
        baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
        baixaAutomaticaDetalhe.setDataVencimento(bloqueto.getDataVencimento());
        baixaAutomaticaDetalhe.setDataCreditoArquivo(false);
        baixaAutomaticaDetalhe.setDataPagamentoArquivo(false);
        baixaAutomaticaDetalhe.setDiferencaEmValor(false);
        baixaAutomaticaDetalhe.setDiferencaMaxima(BigDecimal.ZERO);
        baixaAutomaticaDetalhe.setAlterado(false);
        baixaAutomaticaDetalhe.setDescontoConcedido(false);
        baixaAutomaticaDetalhe.setCreditoConcedido(false);
        baixaAutomaticaDetalhe.setValor(BigDecimal.ZERO);
        baixaAutomaticaDetalhe.setValorPago(pix.getValor());
        baixaAutomaticaDetalhe.setValorPagoPrincipal(pix.getValor());
        baixaAutomaticaDetalhe.setValorPagoJuros(BigDecimal.ZERO);
        baixaAutomaticaDetalhe.setValorPagoMulta(BigDecimal.ZERO);
        baixaAutomaticaDetalhe.setTipoOperacao(TipoOperacaoDebito.NENHUMA_OPERACAO);
        return baixaAutomaticaDetalhe;
    }

    private PagamentoLote getPagamentoLote(Convenio convenio, LocalDate dataReferencia, Long entidade, ImportacaoPixPagoResultadoDTO resultado) {
        // Daily movement for the entidade and date is validated before any lot is reused or
        // created; whatever verificaMovimentacaoDiaria throws aborts the batch.
        validaMovimentacao(entidade, dataReferencia);

        // Reuses the open lot for this convênio and date, so several webhook calls with the same
        // reference date add to one lot.
        Optional<PagamentoLote> loteJaExistente = pagamentoLoteService.findAbertoByConvenioAndData(convenio, dataReferencia);
        resultado.setLoteNovo(loteJaExistente.isEmpty());

        return loteJaExistente.orElseGet(() -> createPagamentoLote(convenio, entidade, dataReferencia));
    }

    private void validaMovimentacao(Long entidade, LocalDate dataReferencia) {
        MovimentacaoDiariaId movimentacaoDiariaId = new MovimentacaoDiariaId();
        movimentacaoDiariaId.setEntidade(entidade);
        movimentacaoDiariaId.setData(dataReferencia);
        validaDataMovimentacaoService.verificaMovimentacaoDiaria(movimentacaoDiariaId);
    }

    private PagamentoLote createPagamentoLote(Convenio convenio, Long entidade, LocalDate dataReferencia) {
        // The exercício comes from the current context, not from dataReferencia. The lot number
        // inside the id is not set here.
        Long exercicio = contextService.getExercicioAtual();

        PagamentoLoteId id = new PagamentoLoteId();
        id.setEntidade(entidade);
        id.setExercicio(exercicio);

        PagamentoLote pagamentoLote = new PagamentoLote();
        pagamentoLote.setId(id);
        // dataLote is the processing day, while the movement and credit dates are the reference
        // date; baixas later copy dataCredito and dataMovimento from the lot.
        pagamentoLote.setDataLote(LocalDate.now());
        pagamentoLote.setDataMovimento(dataReferencia);
        pagamentoLote.setDataCredito(dataReferencia);
        pagamentoLote.setSituacao(SituacaoPagamentoLote.ABERTO);
        pagamentoLote.setTipo(TipoPagamentoLote.PIX);
        pagamentoLote.setConvenio(convenio);
        pagamentoLote.setContaBancaria(convenio.getContaBancaria());
        pagamentoLote.setBanco(convenio.getBanco());
        pagamentoLote.setArquivoRetorno(FALSE);
        pagamentoLote.setLoteManual(FALSE);
        pagamentoLote.setNumeroBaixas(0L);
        pagamentoLote.setTipoArquivo(TipoArquivoRetornoPagamento.RETORNO_PIX);
        pagamentoLote.setObservacao("Lote gerado pela importação de pix");
        LocalDateTime now = LocalDateTime.now();
        // The name joins the reference date with the current clock time; for example, convênio 123
        // processed at 14:05:09 gives importacao_pix_123_<yyyyMMdd>_140509.
        LocalDateTime dataReferenciaComHoraAtual = dataReferencia.atTime(now.getHour(), now.getMinute(), now.getSecond());
        pagamentoLote.setNomeArquivo(format("importacao_pix_%d_%s", convenio.getConvenio(), FORMATO_NOME_ARQUIVO.format(dataReferenciaComHoraAtual)));

        return pagamentoLoteService.save(pagamentoLote, null);
    }

    private void salvarItensGerados(List<BaixaAutomaticaDetalhe> itensGerados, PagamentoLote lote, AtomicLong sequencia) {
        itensGerados.forEach(baixaAutomaticaDetalhe -> {
            BaixaAutomaticaDetalheId id = new BaixaAutomaticaDetalheId();
            // incrementAndGet advances the counter before it is used, so the first item gets the
            // last sequence plus one.
            id.setSequenciaArquivo(sequencia.incrementAndGet());
            id.setLote(lote.getId().getLote());
            id.setEntidade(lote.getId().getEntidade());
            id.setExercicio(lote.getId().getExercicio());

            baixaAutomaticaDetalhe.setId(id);
            baixaAutomaticaDetalhe.setPagamentoLote(lote);

            baixaAutomaticaDetalhe.setDataCredito(lote.getDataCredito());
            baixaAutomaticaDetalhe.setDataPagamento(lote.getDataMovimento());
            baixaAutomaticaDetalhe.setContaBancaria(lote.getContaBancaria());
            baixaAutomaticaDetalhe.setConvenio(lote.getConvenio());
            baixaAutomaticaDetalhe.setBanco(lote.getBanco());

            baixaAutomaticaDetalheService.save(baixaAutomaticaDetalhe, null);
        });

        // A null count is treated as zero; for example, 4 existing baixas plus 3 new ones gives 7.
        // Only the in-memory lot is updated, and no save call follows in this method.
        Long numeroBaixasAtual = Optional.ofNullable(lote.getNumeroBaixas()).orElse(0L);
        lote.setNumeroBaixas(numeroBaixasAtual + itensGerados.size());
    }

    private void saveLog(IntegracaoPixPagoLog integracaoPixPagoLog) {
        try {
            // Saves in its own transaction. A failure here is logged and swallowed, so it never
            // replaces the processing exception that is being rethrown.
            new TransactionTemplate(transactionManager, transactionDefinition).execute(status -> integracaoPixPagoLogRepository.save(integracaoPixPagoLog));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private ItauPixPago getPagamentoByE2E(String endToEndId) throws RuntimeException {
        // The log is created before the try block, so the finally block can save it even when
        // building the URL or getting the token fails.
        var integracaoBoletoPixLog = new IntegracaoBoletoPixLog(CONSULTA_PIX_E2E);
        try {
            integracaoBoletoPixLog.setCodigoE2E(endToEndId);

            String url = format("%s/pix/%s", itauUtilsService.getParametro(ParametroGeralEnum.BOLETO_ITAU_API_PIX_URL), endToEndId);
            var parametroPix = parametroPixRepository.getByEntidade(contextService.getEntidadePrincipal());
            var certificado = Optional.ofNullable(parametroPix).map(ParametroPix::getCertificadoItau).orElse(null);
            var senhaCertificado = Optional.ofNullable(parametroPix).map(ParametroPix::getSenhaCertificadoItau).orElse(null);

            var accesToken = itauUtilsService.getAccessToken(certificado, senhaCertificado, "E2E", endToEndId);
            HttpEntity<ConsultaPixResponseDTO> requestEntity = itauUtilsService.createHeaders(accesToken, null, "E2E", endToEndId);
            HttpMethod httpMethod = HttpMethod.GET;

            // The request entity is serialized after passing through semToken and is stored along
            // with the URL and the HTTP method.
            integracaoBoletoPixLog.setJsonRequest(objectMapper.writeValueAsString(semToken(requestEntity)));
            integracaoBoletoPixLog.setUrlRequest(url);
            integracaoBoletoPixLog.setHttpMethod(httpMethod);

            // Returns the response body as an ItauPixPago; getBloqueto uses only its txid.
            return getRestTemplateComCertificado(certificado, senhaCertificado).exchange(url, httpMethod, requestEntity, ItauPixPago.class).getBody();
        } catch (RestException e) {
            // A RestException is rewrapped with its status and cause kept; any other exception
            // becomes a plain RuntimeException with only its message. The finally block saves the
            // log in either outcome.
            throw new RestException(e.getStatus(), e.getMessage(), e);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            salvarIntegracaoBoletoPixLog(integracaoBoletoPixLog);
        }
    }

    private void salvarIntegracaoBoletoPixLog(IntegracaoBoletoPixLog integracaoBoletoPixLog) {
        try {
            // Uses the same independent-transaction and swallow-on-failure pattern as saveLog.
            new TransactionTemplate(transactionManager, transactionDefinition).execute(status -> integracaoBoletoPixLogRepository.save(integracaoBoletoPixLog));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

}

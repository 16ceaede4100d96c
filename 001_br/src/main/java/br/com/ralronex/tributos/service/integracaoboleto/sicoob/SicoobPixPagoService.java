/*
 * Imports paid Pix charges from the Sicoob API and matches each payment to a boleto through its
 * txid, either by a date query or by a webhook notification. Date imports read the API page by
 * page and turn each matched payment into an automatic settlement entry under an open payment lot
 * for the convenio and date. Webhook calls either do the same or pay the boleto's debt parcels
 * directly, depending on the convenio's lot flag. Every API call loads the entity's Pix
 * parameters, gets an OAuth token with the stored client certificate and sends the request through
 * a certificate-bearing RestTemplate. One IntegracaoPixPagoLog collects a detail for each payment
 * handled and is saved in its own transaction from a finally block, so it is kept when the import
 * fails.
 */
package br.com.ralronex.tributos.service.integracaoboleto.sicoob;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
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
import br.com.ralronex.tributos.dto.pagamento.ImportacaoPixPagoResultadoDTO;
import br.com.ralronex.tributos.dto.pix.sicoob.SicoobPixPago;
import br.com.ralronex.tributos.dto.pix.sicoob.SicoobPixPagoPaginacao;
import br.com.ralronex.tributos.dto.pix.sicoob.SicoobPixPagoResponse;
import br.com.ralronex.tributos.repository.ParametroPixRepository;
import br.com.ralronex.tributos.repository.integracaoboleto.IntegracaoPixPagoLogRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.BaixaAutomaticaDetalheService;
import br.com.ralronex.tributos.service.BloquetoService;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.DebitoParcelaService;
import br.com.ralronex.tributos.service.PagamentoLoteService;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.TipoMensagemService;
import br.com.ralronex.tributos.service.ValidaDataMovimentacaoService;
import br.com.ralronex.tributos.service.impl.exception.ParametroNaoEncontradoException;
import br.com.ralronex.tributos.util.AmbienteUtils;
import br.com.ralronex.tributos.util.RestTemplateUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * PixPagoService implementation for Sicoob convenios; accept reports whether a convenio belongs
 * here, and the other public methods cover date import, webhook processing and webhook
 * registration.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class SicoobPixPagoService implements PixPagoService {

    /**
     * Colons are written as the percent-encoded %3A, so the value is already URL-encoded; buildUrl
     * relies on this by calling build(true). The trailing Z is a literal: the local date-time is
     * printed as is, with no zone conversion.
     */
    private static final DateTimeFormatter FORMATO_DATA_HORA_API = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH'%3A'mm'%3A'ss'Z'");
    /**
     * Gives a sortable date-time stamp, such as yyyyMMdd_HHmmss, for the names of lots created
     * here.
     */
    private static final DateTimeFormatter FORMATO_NOME_ARQUIVO = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private final AutenticacaoSicoobService autenticacaoSicoobService;

    private final PagamentoLoteService pagamentoLoteService;

    private final ContextService contextService;

    private final ValidaDataMovimentacaoService validaDataMovimentacaoService;

    private final BloquetoService boletoService;

    private final BaixaAutomaticaDetalheService baixaAutomaticaDetalheService;

    private final ParametroGeralService parametroGeralService;

    private final ParametroPixRepository parametroPixRepository;

    private final TipoMensagemService tipoMensagemService;

    private final IntegracaoPixPagoLogRepository integracaoPixPagoLogRepository;

    private final PlatformTransactionManager transactionManager;

    /**
     * REQUIRES_NEW makes saveLog suspend any surrounding transaction and commit on its own, so the
     * log row survives a rollback of the import itself.
     */
    private final TransactionDefinition transactionDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

    private final DebitoParcelaService debitoParcelaService;

    private final ObjectMapper objectMapper;

    private final ConfigurableEnvironment environment;

    @Override
    public Boolean accept(Convenio convenio) {
        // Needs a non-null convenio and banco; the match is by bank id only and does not check
        // whether the convenio uses Pix.
        return Banco.CODIGO_SICOOB.equals(convenio.getBanco().getId());
    }

    @Override
    public ImportacaoPixPagoResultadoDTO importarPixPago(Convenio convenio, LocalDate dataReferencia) {
        // Read once and reused for the parameter lookups, the daily movement check and the lot
        // key.
        Long entidade = contextService.getEntidadePrincipal();
        ImportacaoPixPagoResultadoDTO resultado = new ImportacaoPixPagoResultadoDTO();
        // Built before the first request, so even a failure on the first API call is recorded and
        // saved by the finally block.
        IntegracaoPixPagoLog integracaoPixPagoLog = buildLog(convenio, dataReferencia);
        try {
            // The first request always asks for page 0; its paging data decides whether more pages
            // are fetched.
            SicoobPixPagoResponse response = getPixPagos(dataReferencia, entidade);
            SicoobPixPagoPaginacao paginacao = response.getParametros().getPaginacao();
            integracaoPixPagoLog.setQuantidadeRegistros(paginacao.getQuantidadeTotalDeItens());
            // With no items the method returns at once, but the finally block still saves the log
            // with a count of zero.
            if (paginacao.getQuantidadeTotalDeItens().equals(0)) {
                resultado.setPossuiRegistros(Boolean.FALSE);
                return resultado;
            }
            // Gathers entries across all pages so one lot and one run of sequence numbers cover
            // the whole day.
            List<BaixaAutomaticaDetalhe> itensGerados = new ArrayList<>();
            itensGerados.addAll(processarPixPagos(response.getPix(), integracaoPixPagoLog));
            // Pages are zero-based: page 0 is already read, so the loop fetches 1 to total minus
            // 1. With 3 pages the requests are for pages 0, 1 and 2.
            if (paginacao.getQuantidadeDePaginas() > 1) {
                Integer totalPaginas = paginacao.getQuantidadeDePaginas();
                Integer pagina = 1;
                while (pagina < totalPaginas) {
                    SicoobPixPagoResponse respostaPagina = getPixPagos(dataReferencia, pagina, entidade);
                    itensGerados.addAll(processarPixPagos(respostaPagina.getPix(), integracaoPixPagoLog));
                    pagina++;
                }
            }
            // Reflects settlement entries actually generated, not the API count; if every payment
            // is rejected as unmatched or already imported, it is false.
            resultado.setPossuiRegistros(!itensGerados.isEmpty());
            integracaoPixPagoLog.setQuantidadeBaixasGeradas(itensGerados.size());
            // A lot is looked up or created only when there is something to put in it, so an
            // import with no matches neither runs the daily movement check nor creates an empty
            // lot.
            if (!itensGerados.isEmpty()) {
                PagamentoLote lote = getPagamentoLote(convenio, dataReferencia, entidade, resultado);
                resultado.setDadosLote(lote.getId());
                // Seeded with the lot's last sequence so new entries continue after the existing
                // ones instead of reusing numbers.
                AtomicLong sequencia = new AtomicLong(baixaAutomaticaDetalheService.getUltimaSequenciaLote(lote.getId()));
                salvarItensGerados(itensGerados, lote, sequencia);
            }
        } catch (Exception e) {
            // Message and full stack trace are stored on the log; the exception is then rethrown
            // so the caller still sees the failure.
            String mensagemErro = String.format("%s%n%s", e.getMessage(), ExceptionUtils.getStackTrace(e));
            integracaoPixPagoLog.setErro(mensagemErro);
            throw e;
        } finally {
            // Runs on success, on the early return and on failure, so every import attempt leaves
            // a log row.
            saveLog(integracaoPixPagoLog);
        }
        return resultado;
    }

    /**
     * Gives each entry its key inside the lot and copies the lot's dates, account, convenio and
     * bank onto it, then raises the lot's count of settlements.
     */
    private void salvarItensGerados(List<BaixaAutomaticaDetalhe> itensGerados, PagamentoLote lote, AtomicLong sequencia) {
        itensGerados.forEach(baixaAutomaticaDetalhe -> {
            BaixaAutomaticaDetalheId id = new BaixaAutomaticaDetalheId();
            // incrementAndGet yields last plus one; with a last sequence of 5 and three entries
            // the keys get 6, 7 and 8.
            id.setSequenciaArquivo(sequencia.incrementAndGet());
            // Lot, entity and exercise come from the lot key, so every entry shares the lot's
            // composite id apart from the sequence.
            id.setLote(lote.getId().getLote());
            id.setEntidade(lote.getId().getEntidade());
            id.setExercicio(lote.getId().getExercicio());
            baixaAutomaticaDetalhe.setId(id);
            baixaAutomaticaDetalhe.setPagamentoLote(lote);
            baixaAutomaticaDetalhe.setDataCredito(lote.getDataCredito());
            // The payment date is taken from the lot's movement date, which is the reference date
            // when the lot is created here.
            baixaAutomaticaDetalhe.setDataPagamento(lote.getDataMovimento());
            baixaAutomaticaDetalhe.setContaBancaria(lote.getContaBancaria());
            baixaAutomaticaDetalhe.setConvenio(lote.getConvenio());
            baixaAutomaticaDetalhe.setBanco(lote.getBanco());
            baixaAutomaticaDetalheService.save(baixaAutomaticaDetalhe, null);
        });
        // A null count counts as zero; a lot holding 4 settlements that receives 3 entries ends
        // with 7.
        Long numeroBaixasAtual = Optional.ofNullable(lote.getNumeroBaixas()).orElse(0L);
        lote.setNumeroBaixas(numeroBaixasAtual + itensGerados.size());
    }

    /**
     * Grava o log em uma transação própria, para que seja mantido mesmo quando a importação falha.
     *
     * @param integracaoPixPagoLog
     */
    private void saveLog(IntegracaoPixPagoLog integracaoPixPagoLog) {
        try {
            // A new template is built on each call with the shared REQUIRES_NEW definition, and
            // the repository save runs inside it.
            new TransactionTemplate(transactionManager, transactionDefinition)
                    .execute(status -> integracaoPixPagoLogRepository.save(integracaoPixPagoLog));
        } catch (Exception e) {
            // A failure to save the log is only logged, so it never replaces the import's own
            // exception or result.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Maps each Sicoob payment to an unsaved settlement entry, or drops it, and records the reason
     * on a new log detail. Only payments whose txid leads to a boleto with no earlier settlement
     * come back.
     */
    private List<BaixaAutomaticaDetalhe> processarPixPagos(List<SicoobPixPago> pixPagos, IntegracaoPixPagoLog log) {
        // Looked up once per call and shared by every entry built from this page.
        TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.IMPORTADO);
        return pixPagos.stream()
                .map(pix -> {
                    IntegracaoPixPagoDetalhe detalhe = new IntegracaoPixPagoDetalhe();
                    // The detail joins the log before any checks, so rejected and failed payments
                    // also appear in the log. Inside this lambda the name log means the parameter,
                    // not the logger.
                    log.getDetalhes().add(detalhe);
                    try {
                        detalhe.setE2eid(pix.getEndToEndId());
                        // A txid in the listing is used as is; otherwise one more API call fetches
                        // the payment by its end-to-end id, and the detail notes which way was
                        // used.
                        if (StringUtils.isNotBlank(pix.getTxid())) {
                            detalhe.setTxid(pix.getTxid());
                            detalhe.setBuscaPorE2E(Boolean.FALSE);
                        } else {
                            SicoobPixPago pagamentoByE2E = getPagamentoByE2E(pix.getEndToEndId());
                            detalhe.setTxid(pagamentoByE2E.getTxid());
                            detalhe.setBuscaPorE2E(Boolean.TRUE);
                        }
                        // Covers both a blank txid in the listing and one still blank after the
                        // end-to-end lookup.
                        if (StringUtils.isBlank(detalhe.getTxid())) {
                            detalhe.setObservacao("Não foi possivel encontrar o Txid do pagamento Pix");
                            return null;
                        }
                        Optional<Bloqueto> boleto = boletoService.findByTxid(detalhe.getTxid());
                        if (boleto.isEmpty()) {
                            detalhe.setObservacao("Boleto não encontrado.");
                            return null;
                        }
                        detalhe.setBoleto(boleto.get().getBloqueto());
                        detalhe.setExercicioboleto(boleto.get().getExercicioBloqueto());
                        detalhe.setEntidade(boleto.get().getEntidade());

                        // A boleto that already has a settlement entry is skipped, so importing
                        // the same day again does not settle it twice.
                        if (baixaAutomaticaDetalheService.existsByBoleto(boleto.get())) {
                            detalhe.setObservacao("Boleto já importado.");
                            return null;
                        }

                        detalhe.setObservacao("Boleto importado corretamente.");

                        BaixaAutomaticaDetalhe baixaAutomaticaDetalhe = new BaixaAutomaticaDetalhe();
                        baixaAutomaticaDetalhe.setBoleto(boleto.get());
                        baixaAutomaticaDetalhe.setNossoNumero(boleto.get().getNossoNumero());
                        baixaAutomaticaDetalhe.setSituacao(ClassificacaoTipoMensagem.IMPORTADO);
                        baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.IMPORTADO.getDescricao());
                        baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
                        baixaAutomaticaDetalhe.setDataVencimento(boleto.get().getDataVencimento());
                        // Every adjustment flag starts false and the tolerated difference at zero;
                        // the entry carries only what the payment itself shows.
                        baixaAutomaticaDetalhe.setDataCreditoArquivo(false);
                        baixaAutomaticaDetalhe.setDataPagamentoArquivo(false);
                        baixaAutomaticaDetalhe.setDiferencaEmValor(false);
                        baixaAutomaticaDetalhe.setDiferencaMaxima(BigDecimal.ZERO);
                        baixaAutomaticaDetalhe.setAlterado(false);
                        baixaAutomaticaDetalhe.setDescontoConcedido(false);
                        baixaAutomaticaDetalhe.setCreditoConcedido(false);
                        // Expected value stays zero while the whole paid amount goes to principal,
                        // with interest and fine at zero.
                        baixaAutomaticaDetalhe.setValor(BigDecimal.ZERO);
                        baixaAutomaticaDetalhe.setValorPago(new BigDecimal(pix.getValor()));
                        baixaAutomaticaDetalhe.setValorPagoPrincipal(new BigDecimal(pix.getValor()));
                        baixaAutomaticaDetalhe.setValorPagoJuros(BigDecimal.ZERO);
                        baixaAutomaticaDetalhe.setValorPagoMulta(BigDecimal.ZERO);
                        baixaAutomaticaDetalhe.setTipoOperacao(TipoOperacaoDebito.NENHUMA_OPERACAO);
                        return baixaAutomaticaDetalhe;
                    } catch (Exception ex) {
                        detalhe.setMensagemErro(ex.toString());
                        // Qualified with the class name because the lambda parameter log shadows
                        // the logger field.
                        SicoobPixPagoService.log.error("Ocorreu um erro ao processar pix pagos ", ex.getMessage(), ex);
                    }
                    return null;
                }).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private IntegracaoPixPagoLog buildLog(Convenio convenio, LocalDate dataReferencia) {
        IntegracaoPixPagoLog log = new IntegracaoPixPagoLog();
        log.setConvenio(convenio.getId());
        // Timestamp of this run, as distinct from the reference date whose payments are being
        // imported.
        log.setDataIntegracao(LocalDateTime.now());
        log.setDataReferencia(dataReferencia);
        log.setUsuario(SecurityUtils.getUserName());
        return log;
    }

    /**
     * Returns the open lot for the convenio and date, or a new one, and records on resultado
     * whether it was newly created.
     */
    private PagamentoLote getPagamentoLote(Convenio convenio, LocalDate dataReferencia, Long entidade, ImportacaoPixPagoResultadoDTO resultado) {
        // The daily movement check runs before any lot is found or created for this entity and
        // date.
        validaMovimentacao(entidade, dataReferencia);
        Optional<PagamentoLote> loteJaExistente = pagamentoLoteService.findAbertoByConvenioAndData(convenio, dataReferencia);
        // loteNovo is true only when no open lot existed for this convenio and date.
        resultado.setLoteNovo(loteJaExistente.isEmpty());
        return loteJaExistente
                .orElseGet(() -> createPagamentoLote(convenio, entidade, dataReferencia));
    }

    private void validaMovimentacao(Long entidade, LocalDate dataReferencia) {
        MovimentacaoDiariaId movimentacaoDiariaId = new MovimentacaoDiariaId();
        movimentacaoDiariaId.setEntidade(entidade);
        movimentacaoDiariaId.setData(dataReferencia);
        validaDataMovimentacaoService.verificaMovimentacaoDiaria(movimentacaoDiariaId);
    }

    private PagamentoLote createPagamentoLote(Convenio convenio, Long entidade, LocalDate dataReferencia) {
        // The exercise comes from the current context, not from the reference date.
        Long exercicio = contextService.getExercicioAtual();
        PagamentoLoteId id = new PagamentoLoteId();
        id.setEntidade(entidade);
        id.setExercicio(exercicio);
        PagamentoLote pagamentoLote = new PagamentoLote();
        pagamentoLote.setId(id);
        // The lot date is today, while the movement and credit dates are the reference date being
        // imported.
        pagamentoLote.setDataLote(LocalDate.now());
        pagamentoLote.setDataMovimento(dataReferencia);
        pagamentoLote.setDataCredito(dataReferencia);
        pagamentoLote.setSituacao(SituacaoPagamentoLote.ABERTO);
        pagamentoLote.setTipo(TipoPagamentoLote.PIX);
        pagamentoLote.setConvenio(convenio);
        pagamentoLote.setContaBancaria(convenio.getContaBancaria());
        pagamentoLote.setBanco(convenio.getBanco());
        pagamentoLote.setArquivoRetorno(Boolean.FALSE);
        pagamentoLote.setLoteManual(Boolean.FALSE);
        pagamentoLote.setNumeroBaixas(0L);
        pagamentoLote.setTipoArquivo(TipoArquivoRetornoPagamento.RETORNO_PIX);
        pagamentoLote.setObservacao("Lote gerado pela importação de pix");
        LocalDateTime now = LocalDateTime.now();
        // Joins the reference day with the current clock time, so the name points to the imported
        // day while repeated runs on that day still get different names.
        LocalDateTime dataReferenciaComHoraAtual = dataReferencia.atTime(now.getHour(), now.getMinute(), now.getSecond());
        // Name shape is importacao_pix_, then the convenio number, then the stamp; %d needs the
        // convenio number to be an integer type.
        pagamentoLote.setNomeArquivo(
                String.format("importacao_pix_%d_%s",
                        convenio.getConvenio(),
                        FORMATO_NOME_ARQUIVO.format(dataReferenciaComHoraAtual)
                ));
        return pagamentoLoteService.save(pagamentoLote, null);
    }

    /**
     * Busca os pagamentos pix via api do banco sicoob
     *
     * @param data Dia do intervalo de busca
     * @param entidade Entidade do convenio que está realizando a importação
     * @return Os pagamentos pix recebidos pela API do Sicoob
     */
    private SicoobPixPagoResponse getPixPagos(LocalDate data, Long entidade) {
        // Page 0 is the first page of the API's paging.
        return getPixPagos(data, 0, entidade);
    }

    /**
     * Busca os pagamentos pix via api do banco sicoob
     *
     * @param data Dia do intervalo de busca
     * @param page Pagina com os registros
     * @param entidade Entidade do convenio que está realizando a importação
     * @return Os pagamentos pix recebidos pela API do Sicoob
     */
    private SicoobPixPagoResponse getPixPagos(LocalDate data, Integer page, Long entidade) {
        // Parameters, certificate and token are loaded again on every page request; nothing is
        // cached between pages.
        ParametroPix parametroPix = getParametroPixByEntidade(entidade);
        byte[] certificado = getCertificadoByParametroPix(parametroPix);
        String senhaCertificado = getSenhaCertificadoByParametroPix(parametroPix);
        // The token is obtained with the same certificate that then secures the request itself.
        HttpHeaders headers = buildHeaders(getAccessTokenByCertificadoESenha(certificado, senhaCertificado), getParametro(ParametroGeralEnum.BOLETO_SICOOB_OAUTH_CLIENTID));
        URI url = buildUrl(data, page);
        log.debug("Buscando os pix pagos na url {}.", url);
        // The body is read as a JsonNode first and only then mapped to the response class, which
        // lets the raw JSON be logged.
        JsonNode body = getRestTemplate(certificado, senhaCertificado).exchange(url, HttpMethod.GET, new HttpEntity<>(null, headers), JsonNode.class).getBody();
        try {
            log.debug("Retorno da requisção para buscar pix pagos : {} ", body);
            return objectMapper.treeToValue(body, SicoobPixPagoResponse.class);
        } catch (JsonProcessingException e) {
            log.debug("Erro ao traduzir o retorno do método getPixPagos para String: ", e);
            // Mapping errors become unchecked, so importarPixPago records them on the log like any
            // other failure.
            throw new RuntimeException("Erro ao traduzir o retorno do método getPixPagos para String: ", e);
        }
    }

    private HttpHeaders buildHeaders(String token, String clientId) {
        HttpHeaders headers = new HttpHeaders();
        // Sent as a bearer token together with the client_id header taken from the general
        // parameters.
        headers.add("authorization", String.format("Bearer %s", token));
        headers.add("client_id", clientId);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    /**
     * Asks for up to 100 payments per page over the whole day, from 00:00:00 to 23:59:59. The
     * query looks like
     * pix?paginacao.paginaAtual=0&paginacao.itensPorPagina=100&inicio=…T00%3A00%3A00Z&fim=…T23%3A59%3A59Z.
     */
    private URI buildUrl(LocalDate data, Integer pagina) {
        String baseUrl = getParametro(ParametroGeralEnum.BOLETO_SICOOB_API_PIX_PAGO_URL);
        // build(true) treats all parts as already encoded, so the base URL must be valid as is;
        // this keeps the %3A in the dates from being encoded a second time.
        return UriComponentsBuilder.fromHttpUrl(baseUrl)
                .path("/pix")
                .queryParam("paginacao.paginaAtual", pagina)
                .queryParam("paginacao.itensPorPagina", 100)
                .queryParam("inicio", localDateTimeToString(data.atStartOfDay()))
                .queryParam("fim", localDateTimeToString(data.atTime(23, 59, 59)))
                .build(true)
                .toUri();
    }

    private String getParametro(ParametroGeralEnum parametroGeralEnum) {
        try {
            String parametroInformado = parametroGeralService
                    .getParamValueAsString(parametroGeralEnum, ModuloEnum.MODULO_TRIBUTARIO.getValue());
            // A null or empty value is refused, but a value of only spaces passes this check.
            if (Objects.isNull(parametroInformado) || StringUtils.isEmpty(parametroInformado)) {
                throw new ParametroNaoEncontradoException(parametroGeralEnum.getDescricao());
            }
            return parametroInformado;
        } catch (ParametroNaoEncontradoException e) {
            // A missing parameter reaches the caller as an HTTP 500 RestException carrying the
            // parameter's description.
            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
        }
    }

    private String localDateTimeToString(LocalDateTime data) {
        return FORMATO_DATA_HORA_API.format(data);
    }

    @Override
    public IntegracaoPixPagoLog processarPixPagosWebHook(JsonNode pixPagos, Convenio convenio, IntegracaoPixPagoLog log) {
        if (Boolean.TRUE.equals(convenio.getUtilizaPix()) && Banco.CODIGO_SICOOB.equals(convenio.getBanco().getId())) {
            Long entidade = contextService.getEntidadePrincipal();
            // Converts the raw notification JSON into payment objects with the shared
            // ObjectMapper.
            List<SicoobPixPago> sicoobPixPagos = SicoobPixPago.to(pixPagos, objectMapper);
            // An empty notification fails here, before anything is processed or logged.
            LocalDate dataReferencia = getDataReferencia(sicoobPixPagos);
            log.setDataReferencia(dataReferencia);
            log.setQuantidadeRegistros(sicoobPixPagos.size());
            List<BaixaAutomaticaDetalhe> baixaAutomaticaDetalhes = new ArrayList<>();
            // A null flag counts as false, so such convenios take the direct parcel payment path.
            if(Boolean.TRUE.equals(convenio.getCriarLotePgtPix())) {
                processarLotePagamentoPix(convenio, log, baixaAutomaticaDetalhes, sicoobPixPagos, dataReferencia, entidade);
            } else {
                processarPixPago(sicoobPixPagos, log);
            }
        } else {
            throw new EloValidationException(String.format("Banco %s com convênio %d não possui PIX", convenio.getBanco().getDescricao(), convenio.getId()));
        }
        return log;
    }

    /**
     * Resolves the txid the same way as processarPixPagos, with the end-to-end lookup as fallback,
     * and returns the boleto or null. Unlike there, it does not check for an earlier settlement.
     */
    private Bloqueto getBloqueto(SicoobPixPago pix, IntegracaoPixPagoDetalhe detalhe) {
        detalhe.setE2eid(pix.getEndToEndId());
        if (StringUtils.isNotBlank(pix.getTxid())) {
            detalhe.setTxid(pix.getTxid());
            detalhe.setBuscaPorE2E(Boolean.FALSE);
        } else {
            SicoobPixPago pagamentoByE2E = getPagamentoByE2E(pix.getEndToEndId());
            detalhe.setTxid(pagamentoByE2E.getTxid());
            detalhe.setBuscaPorE2E(Boolean.TRUE);
        }
        if (StringUtils.isBlank(detalhe.getTxid())) {
            detalhe.setObservacao("Não foi possivel encontrar o Txid do pagamento Pix");
            return null;
        }
        Optional<Bloqueto> bloqueto = boletoService.findByTxid(detalhe.getTxid());
        if (bloqueto.isEmpty()) {
            detalhe.setObservacao("Não foi possivel encontrar o boleto com o Txid informado");
            return null;
        }

        detalhe.setBoleto(bloqueto.get().getBloqueto());
        detalhe.setExercicioboleto(bloqueto.get().getExercicioBloqueto());
        detalhe.setEntidade(bloqueto.get().getEntidade());
        return bloqueto.get();
    }

    /**
     * Builds the settlement entries and puts them in a lot for the notification's date. The import
     * result is not needed here, so a throwaway DTO receives the lot flags.
     */
    private void processarLotePagamentoPix(Convenio convenio, IntegracaoPixPagoLog log, List<BaixaAutomaticaDetalhe> baixaAutomaticaDetalhes, List<SicoobPixPago> sicoobPixPagos, LocalDate dataReferencia, Long entidade) {
        try {
            baixaAutomaticaDetalhes.addAll(processarPixPagos(sicoobPixPagos, log));
            if (!baixaAutomaticaDetalhes.isEmpty()) {
                PagamentoLote lote = getPagamentoLote(convenio, dataReferencia, entidade, new ImportacaoPixPagoResultadoDTO());

                AtomicLong sequencia = new AtomicLong(baixaAutomaticaDetalheService.getUltimaSequenciaLote(lote.getId()));
                salvarItensGerados(baixaAutomaticaDetalhes, lote, sequencia);
                // The count is set only when entries were generated; otherwise the log keeps
                // whatever count it had.
                log.setQuantidadeBaixasGeradas(baixaAutomaticaDetalhes.size());
            }
        } catch (Exception e) {
            String mensagemErro = String.format("%s%n%s", e.getMessage(), ExceptionUtils.getStackTrace(e));
            log.setErro(mensagemErro);
            throw e;
        } finally {
            // The log is saved in its own transaction whether the lot work succeeds or fails.
            saveLog(log);
        }
    }

    @Override
    public void togglePixBoletoPagoWebhook(Convenio convenio) {
        // Certificate parameters come from the convenio's own entity, not from the context entity
        // used by the import methods.
        ParametroPix parametroPix = getParametroPixByEntidade(convenio.getEntidade());
        byte[] certificado = getCertificadoByParametroPix(parametroPix);
        String senhaCertificado = getSenhaCertificadoByParametroPix(parametroPix);
        // The requested state is the opposite of the current flag, which must not be null because
        // it is unboxed. The flag is not updated here.
        boolean status = !convenio.getWebhookPixAtivo();
        if (status) {
            activatePixWebhook(convenio, certificado, senhaCertificado);
        } else {
            deactivatePixWebhook(convenio, certificado, senhaCertificado);
        }
    }

    /**
     * Pays the boleto's debt parcels directly for each payment, with no lot or settlement entry.
     * Errors are not caught per payment, so the first failure stops the remaining payments, is
     * recorded on the log and is rethrown.
     */
    private void processarPixPago(List<SicoobPixPago> sicoobPixPagos, IntegracaoPixPagoLog log) {

        try {
            sicoobPixPagos.forEach(pix -> {
                IntegracaoPixPagoDetalhe detalhe = new IntegracaoPixPagoDetalhe();
                // May call the API by end-to-end id when the notification has no txid.
                Bloqueto bloqueto = getBloqueto(pix, detalhe);

                if (Objects.isNull(bloqueto)) {
                    log.getDetalhes().add(detalhe);
                    return;
                } else {
                    // Several boleto debits can point to the same parcel; distinct makes sure each
                    // parcel is paid only once.
                    bloqueto.getDebitos().stream()
                        .map(BoletoDebito::getId)
                        .map(BoletoDebitoID::getDebitoParcelaTributo)
                        .map(DebitoParcelaTributo::getDebitoParcela)
                        .distinct()
                        .forEach(debitoParcelaService::pagarParcelaWebHookPix);
                    log.getDetalhes().add(detalhe);
                }
            });
        } catch (Exception e) {
            String mensagemErro = String.format("%s%n%s", e.getMessage(), ExceptionUtils.getStackTrace(e));
            log.setErro(mensagemErro);
            throw e;
        } finally {
            saveLog(log);
        }
    }

    /**
     * Fetches a single payment by its end-to-end id, using the certificate and token of the
     * context's main entity.
     */
    public SicoobPixPago getPagamentoByE2E(String endToendIdentification) {
        String baseUrl = getParametro(ParametroGeralEnum.BOLETO_SICOOB_API_PIX_PAGO_URL);
        // The id is added to the path by plain string formatting rather than through a URI
        // builder.
        String url = String.format("%s/pix/%s", baseUrl, endToendIdentification);
        
        Long entidade = contextService.getEntidadePrincipal();
        ParametroPix parametroPix = getParametroPixByEntidade(entidade);
        byte[] certificado = getCertificadoByParametroPix(parametroPix);
        String senhaCertificado = getSenhaCertificadoByParametroPix(parametroPix);
        HttpHeaders headers = buildHeaders(getAccessTokenByCertificadoESenha(certificado, senhaCertificado), getParametro(ParametroGeralEnum.BOLETO_SICOOB_OAUTH_CLIENTID));
        
        SicoobPixPago response = getRestTemplate(certificado, senhaCertificado)
         .exchange(url, HttpMethod.GET, new HttpEntity<>(null, headers), SicoobPixPago.class)
         .getBody();
        
        return response;
    }

    private LocalDate getDataReferencia(List<SicoobPixPago> sicoobPixPagos) {
        // The horario must match this pattern exactly, with milliseconds and a literal Z. Parsing
        // to LocalDate keeps only the date part, so a value such as …T10:15:30.123Z gives its
        // date.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Only the first payment decides the reference date for the whole notification.
        return LocalDate.parse(sicoobPixPagos.stream()
                .findFirst()
                .map(SicoobPixPago::getHorario)
                .orElseThrow(() -> new EloValidationException("Não foi encontrado data do pix"))
        ,formatter);        
    }

    private ParametroPix getParametroPixByEntidade(Long entidade) {
        return parametroPixRepository.getByEntidade(entidade);
    }

    private byte[] getCertificadoByParametroPix(ParametroPix parametroPix) {
        // If the entity has no Pix parameter row, a null certificate and a null password are
        // passed on.
        return Optional.ofNullable(parametroPix).map(ParametroPix::getCertificadoSicoob).orElse(null);
    }

    private String getSenhaCertificadoByParametroPix(ParametroPix parametroPix) {
        return Optional.ofNullable(parametroPix).map(ParametroPix::getSenhaCertificadoSicoob).orElse(null);
    }

    /**
     * Checked keystore, certificate and TLS setup errors are wrapped as an HTTP 500 RestException,
     * so callers need not declare them.
     */
    private RestTemplate getRestTemplate(byte[] certificado, String senhaCertificado) {
        try {
            return RestTemplateUtils.getRestTemplateComCertificado(certificado, senhaCertificado);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException e) {
            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
        }
    }

    private String getAccessTokenByCertificadoESenha(byte[] certificado, String senhaCertificado) {
        return autenticacaoSicoobService.getAccessToken(certificado, senhaCertificado);
    }
    
    /**
     * Appends the convenio's Pix key as the last path segment of the webhook base URL.
     */
    private URI buildWebhookURI(Convenio convenio) {
        String baseUrl = getParametro(ParametroGeralEnum.BOLETO_SICOOB_API_PIX_WEBHOOK);
        return UriComponentsBuilder.fromHttpUrl(baseUrl)
                .path("/"+convenio.getChavePix())
                .build()
                .toUri();
    }
    
    private void activatePixWebhook(Convenio convenio, byte[] certificado, String senhaCertificado) {
        HttpHeaders headers = buildHeaders(getAccessTokenByCertificadoESenha(certificado, senhaCertificado), getParametro(ParametroGeralEnum.BOLETO_SICOOB_OAUTH_CLIENTID));
        
        Map<String, String> body = new HashMap<>();
        // The callback address is this application's current URL plus the convenio's webhook path,
        // so notifications come back with the convenio id in the path.
        body.put("webhookUrl", String.format("%s/api/integracao-boleto/%d/webhook/pix", 
                AmbienteUtils.getCurrentURL(environment),
                convenio.getId()
        ));
        
        // Registers the webhook with a PUT; the response body is read but not used.
        getRestTemplate(certificado, senhaCertificado).exchange(
                buildWebhookURI(convenio),
                HttpMethod.PUT,
                new HttpEntity<>(body, headers),
                SicoobPixPagoResponse.class
        );
    }
    
    private void deactivatePixWebhook(Convenio convenio, byte[] certificado, String senhaCertificado) {
        // Token and header errors happen outside the try block, so they still reach the caller;
        // only a failure of the DELETE call itself is ignored.
        HttpHeaders headers = buildHeaders(getAccessTokenByCertificadoESenha(certificado, senhaCertificado), getParametro(ParametroGeralEnum.BOLETO_SICOOB_OAUTH_CLIENTID));
        try {
            getRestTemplate(certificado, senhaCertificado).exchange(
                    buildWebhookURI(convenio),
                    HttpMethod.DELETE,
                    new HttpEntity<>(null, headers),
                    SicoobPixPagoResponse.class
            );
        } catch (Exception e) {
            // falhas ao remover o webhook são ignoradas
        }
    }
   
}

/*
 * Registers boletos and runs Pix QR-code operations against the Banco do Brasil web APIs, and
 * looks up Pix payments by txid or by end-to-end id. Each remote call follows the same path: it
 * reads URLs and the developer app key from general parameters, gets a bearer token through
 * getAccessToken, records URL, method, request and response in an IntegracaoBoletoPixLog, and
 * turns any failure into a RestException. Each log is saved in a finally block inside its own new
 * transaction, so it is written whether the call succeeds or fails. beforeGenerateBoleto is the
 * step that fills the nosso número and its check digit, which generateBoleto later copies into the
 * barcode DTO.
 */
package br.com.ralronex.tributos.service.integracaoboleto.bancodobrasil;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.TipoCodigoBarras;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;
import br.com.ralronex.tributos.domain.registroboletoonline.ErroBoletoRegistroOnline;
import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.ConsultaPixResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.IntegracaoPixResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil.ConsultaPagCobrancaPixResponseBBDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil.ConsultaPagamentoPixResponseBBDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil.ConsultaQrCodePagamentoPixResponseBBDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil.EmissaoBoletoBBDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil.EmissaoBoletoBBResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil.GerarQrCodePixBBRequestDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil.GerarQrCodePixBBResponseDTO;
import br.com.ralronex.tributos.enums.IntegracaoTokenOperation;
import br.com.ralronex.tributos.enums.integracaoboleto.TipoIntegracaoBoletoPix;
import br.com.ralronex.tributos.repository.BancoRepository;
import br.com.ralronex.tributos.repository.FormaPagamentoRepository;
import br.com.ralronex.tributos.repository.cnab240.ParametroCNAB240Repository;
import br.com.ralronex.tributos.repository.integracaoboleto.IntegracaoBoletoPixLogRepository;
import br.com.ralronex.tributos.repository.registroboletoonline.ErroBoletoRegistradoOnlineRepository;
import br.com.ralronex.tributos.service.BloquetoService;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.impl.exception.ParametroNaoEncontradoException;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoBoletoRegistrado;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoPix;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoTokenService;
import br.com.ralronex.tributos.util.GeradorDigitoVerificador;
import br.com.ralronex.tributos.util.RestTemplateUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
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
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Spring service that plays both the registered-boleto integration and the Pix integration roles
 * for Banco do Brasil, selected elsewhere through getCodigoBanco and getTipoCodigoBarras.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IntegracaoBoletoBBService implements IntegracaoBoletoRegistrado, IntegracaoPix {

    /**
     * Header name and format string used to send the token as "Bearer <token>" on every boleto and
     * Pix call.
     */
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer %s";

    private final RestTemplate restTemplate;

    private final ParametroGeralService parametroGeralService;

    private final ObjectMapper mapper;

    private final IntegracaoBoletoPixLogRepository integracaoBoletoPixLogRepository;

    private final PlatformTransactionManager transactionManager;

    /**
     * REQUIRES_NEW makes each log and error record commit in a transaction of its own, so a
     * rollback of the caller's transaction does not undo them; both save helpers share this
     * definition.
     */
    private final TransactionDefinition transactionDefinition = new DefaultTransactionDefinition(
            TransactionDefinition.PROPAGATION_REQUIRES_NEW);

    private final ParametroCNAB240Repository parametroCNAB240Repository;

    private final BancoRepository bancoRepository;

    private final ErroBoletoRegistradoOnlineRepository erroBoletoRegistradoOnlineRepository;

    private final FormaPagamentoRepository formaPagamentoRepository;

    private final BloquetoService bloquetoService;

    /**
     * Every IntegracaoTokenService bean is injected; getTokenService picks the first whose accept
     * returns true for "DEFAULT".
     */
    private final List<IntegracaoTokenService> integracaoTokenServices;

    @Override
    public ParametroCNAB240 getParametroCnab240ByBanco() {
        // Loads the Banco row for the Banco do Brasil code and returns the first CNAB 240
        // parameter linked to it, failing with a validation exception when there is none.
        return parametroCNAB240Repository.findFirstByBanco(bancoRepository.findOne(Banco.CODIGO_BANCO_BRASIL))
                .orElseThrow(() -> new EloValidationException("Parâmetro CNAB 240 não encontrado para o Banco " +
                        "do Brasil!"));
    }

    /**
     * Sends the boleto to the emission endpoint and builds the barcode DTO from the JSON reply;
     * the boleto must already have its nosso número set by beforeGenerateBoleto, because those
     * values are copied straight into the result.
     */
    @Override
    public CodigoBarrasDTO generateBoleto(Bloqueto boleto, ParametroCNAB240 parametroCNAB240) {
        // The log is created before the try so the finally block can save it even when building
        // the request fails.
        final IntegracaoBoletoPixLog integracaoBoletoPixLog = new IntegracaoBoletoPixLog(
                TipoIntegracaoBoletoPix.GERA_BOLETO);
        // Kept outside the try so the catch blocks can store it; it stays null if the failure
        // happens before it is built, and saveRespostaErro then records no request.
        HttpEntity<EmissaoBoletoBBDTO> request = null;
        try {

            integracaoBoletoPixLog.setBloqueto(boleto.getId_2());
            integracaoBoletoPixLog.setDataIntegracao(LocalDateTime.now());

            EmissaoBoletoBBDTO dto = EmissaoBoletoBBDTO.from(boleto, parametroCNAB240);

            final HttpHeaders headers = new  HttpHeaders();
            // Getting the token first means a token failure throws before any request is logged,
            // and that failure is still saved through the finally block.
            headers.set(AUTHORIZATION, String.format(BEARER, getAccessToken()));
            headers.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");

            request = new HttpEntity<>(dto, headers);

            // The app key travels as the gw-dev-app-key query parameter; a missing or empty
            // parameter makes getParametro throw a RestException, which lands in the first catch
            // below.
            String devAppKey = getParametro(ParametroGeralEnum.BOLETO_BB_API_DEV_APP_KEY);
            String url = String.format("%s?gw-dev-app-key=%s",
                    getParametro(ParametroGeralEnum.BOLETO_BB_EMISSAO), devAppKey);

            // The request is passed through RestTemplateUtils.semToken before serialization, and
            // the log stores that result rather than the raw entity.
            integracaoBoletoPixLog.setJsonRequest(mapper.writeValueAsString(RestTemplateUtils.semToken(request)));
            integracaoBoletoPixLog.setUrlRequest(url);
            integracaoBoletoPixLog.setHttpMethod(HttpMethod.POST);

            // The body is read as a generic JsonNode, so only the fields named below are used and
            // the rest of the reply is kept only in the log.
            JsonNode response = restTemplate.exchange(url, HttpMethod.POST, request, JsonNode.class).getBody();

            integracaoBoletoPixLog.setJsonResponse(mapper.writeValueAsString(response));

            CodigoBarrasDTO codigoBarrasDTO = new CodigoBarrasDTO();
            codigoBarrasDTO.setCodigoBarras(response.get("codigoBarraNumerico").asText());
            codigoBarrasDTO.setLinhaDigitavel(response.get("linhaDigitavel").asText());
            // Splits the 47-character digitable line into five parts by fixed offsets: 0–10,
            // 10–21, 21–32, the single character at 32, and 33–47. StringUtils.substring clamps
            // out-of-range indexes, so a shorter line gives shorter or empty parts instead of an
            // exception.
            codigoBarrasDTO.setCampo1(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(),
                    0,
                    10));
            codigoBarrasDTO.setCampo2(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(),
                    10,
                    21));
            codigoBarrasDTO.setCampo3(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(),
                    21,
                    32));
            codigoBarrasDTO.setCampo4(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(),
                    32,
                    33));
            codigoBarrasDTO.setCampo5(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(),
                    33,
                    47));
            // Nosso número and its digit come from the boleto, not from the bank reply.
            codigoBarrasDTO.setNossoNumero(boleto.getNossoNumero());
            codigoBarrasDTO.setDvNossoNumero(boleto.getDvNossoNumero());
            // Builds the formatted Interleaved 2 of 5 version from the fields set above, so it
            // must run after all of them.
            codigoBarrasDTO.generateCodigoBarrasFormatadoInterleaved2Of5();

            // The QR code is optional: text and txid are copied only when qrCode.emv exists and is
            // not empty, and they are written onto the given boleto object, which this method does
            // not save.
            if (response.has("qrCode")) {
                if (response.get("qrCode").has("emv")) {
                    if (!StringUtils.isEmpty(response.get("qrCode").get("emv").asText())) {
                        boleto.setTextoQrCode(response.get("qrCode").get("emv").asText());
                        boleto.setTxidPix(response.get("qrCode").get("txId").asText());
                    }
                }
            }

            return codigoBarrasDTO;
        } catch (RestException e) {
            // The stack trace is joined one frame per line and stored as the details of the error
            // record.
            String stackTrace = Arrays.stream(e.getStackTrace())
                    .map(StackTraceElement::toString)
                    .collect(Collectors.joining("\n"));

            // Every RestException leaves an error record tied to the boleto id in addition to the
            // integration log.
            this.saveRespostaErro(request, e.getMessage(), boleto, stackTrace);

            // The exception message is tried as a JSON error body; when it is not JSON, for
            // example the plain text from getParametro, the parse returns null and the raw message
            // is used. Example: a message that parses and has errors gives getErrosConcatenado,
            // otherwise descricaoErros equals e.getMessage().
            final EmissaoBoletoBBResponseDTO dtoErros = this.converteErroResposta(e.getMessage(),
                    EmissaoBoletoBBResponseDTO.class);

            final String descricaoErros = Optional.ofNullable(dtoErros)
                    .filter(EmissaoBoletoBBResponseDTO::hasErro)
                    .map(EmissaoBoletoBBResponseDTO::getErrosConcatenado)
                    .orElse(e.getMessage());

            integracaoBoletoPixLog.setJsonResponse(e.getMessage());
            integracaoBoletoPixLog.setDescricaoErro(descricaoErros);

            // The original HTTP status is kept and the bank's error text is prefixed with a fixed
            // message; this new exception is not caught by the general catch below, because a
            // catch clause does not handle exceptions thrown from a sibling catch.
            throw new RestException(e.getStatus(), "Erro ao enviar o boleto registrado para o Banco do Brasil: " +
                    descricaoErros, e);
        } catch (Exception e) {
            // Any other failure, such as a JSON serialization error or a missing field in the
            // reply, is logged, recorded as an error and reported as status 500.
            log.error("Erro ao integrar o boleto com o banco do brasil", e);

            String stackTrace = Arrays.stream(e.getStackTrace())
                    .map(StackTraceElement::toString)
                    .collect(Collectors.joining("\n"));

            this.saveRespostaErro(request, e.getMessage(), boleto, stackTrace);

            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());

            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
        } finally {
            // Runs on success and on every failure path; the save helper swallows its own errors,
            // so a failed log write never hides the result or the original exception.
            salvarIntegracaoBoletoPixLog(integracaoBoletoPixLog);
        }
    }

    /**
     * Asks the Pix API for a collection QR code for the bloqueto and returns its text; the
     * solicitor conciliation code from the reply is set as the bloqueto's txid, which this method
     * does not save.
     */
    @Override
    public IntegracaoPixResponseDTO generateQrCodePix(Bloqueto bloqueto) {
        final IntegracaoBoletoPixLog integracaoBoletoPixLog = new IntegracaoBoletoPixLog(
                TipoIntegracaoBoletoPix.GERA_PIX);
        try {
            // A null bloqueto throws IllegalArgumentException, which falls into the general catch
            // and becomes a 500 RestException.
            Validate.notNull(bloqueto);

            integracaoBoletoPixLog.setBloqueto(bloqueto.getId_2());

            final String devAppKey = getParametro(ParametroGeralEnum.BOLETO_BB_API_DEV_APP_KEY);
            // URL is the Pix base parameter plus "/arrecadacao-qrcodes", with the app key as a
            // query parameter.
            final String url = String.format("%s/arrecadacao-qrcodes?gw-dev-app-key=%s",
                    getParametro(ParametroGeralEnum.BOLETO_BB_API_PIX_URL), devAppKey);

            final GerarQrCodePixBBRequestDTO dto = GerarQrCodePixBBRequestDTO.from(bloqueto);

            final HttpHeaders headers = new HttpHeaders();
            headers.set(AUTHORIZATION, String.format(BEARER, getAccessToken()));

            final HttpEntity<GerarQrCodePixBBRequestDTO> requestEntity = new HttpEntity<>(dto, headers);

            integracaoBoletoPixLog.setJsonRequest(mapper.writeValueAsString(RestTemplateUtils.semToken(requestEntity)));
            integracaoBoletoPixLog.setUrlRequest(url);
            integracaoBoletoPixLog.setHttpMethod(HttpMethod.POST);

            final GerarQrCodePixBBResponseDTO response = restTemplate.exchange(url, HttpMethod.POST,
                    requestEntity, GerarQrCodePixBBResponseDTO.class).getBody();

            integracaoBoletoPixLog.setJsonResponse(mapper.writeValueAsString(response));

            final IntegracaoPixResponseDTO resultDto = new IntegracaoPixResponseDTO();
            resultDto.setTextoQrCode(response.getQrCode());

            bloqueto.setTxidPix(response.getCodigoConciliacaoSolicitante());

            return resultDto;
        } catch (RestException e) {
            // Same error handling used by all Pix methods: a parsed error body with errors
            // replaces the message, otherwise the original message and status are kept.
            final GerarQrCodePixBBResponseDTO dtoErros = this.converteErroResposta(e.getMessage(),
                    GerarQrCodePixBBResponseDTO.class);

            if (Objects.nonNull(dtoErros) && dtoErros.hasErro()) {
                integracaoBoletoPixLog.setDescricaoErro(dtoErros.getErrosConcatenado());
                integracaoBoletoPixLog.setJsonResponse(e.getMessage());

                // Thrown without the original exception as cause; the raw reply is kept only in
                // the log's JSON response.
                throw new RestException(e.getStatus(), dtoErros.getErrosConcatenado());
            }
            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());

            throw new RestException(e.getStatus(), e.getMessage(), e);
        } catch (Exception e) {
            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());

            // Non-REST failures, including null checks and serialization errors, become status 500
            // with the original message.
            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
        } finally {
            salvarIntegracaoBoletoPixLog(integracaoBoletoPixLog);
        }
    }

    /**
     * Looks up a Pix charge payment by end-to-end id on a base URL the caller supplies, used by
     * getPagamento when the BOLETO_BB_CONSULTA_PG_COBRANCA parameter is filled.
     */
    public ConsultaPixResponseDTO getPagamentoCobrancaByE2E(final String endToEndIdentification,
                                                            final String parametroCosultaPagamento) {
        final IntegracaoBoletoPixLog integracaoBoletoPixLog = new IntegracaoBoletoPixLog(
                TipoIntegracaoBoletoPix.CONSULTA_PIX_E2E);
        try {
            integracaoBoletoPixLog.setCodigoE2E(endToEndIdentification);

            final String devAppKey = getParametro(ParametroGeralEnum.BOLETO_BB_API_DEV_APP_KEY);
            // The base URL comes from the argument, not from getParametro, so it is not checked
            // for an empty value here; the id is appended as a path segment.
            final String url = String.format("%s/%s?gw-dev-app-key=%s",
                    parametroCosultaPagamento, endToEndIdentification, devAppKey);

            final HttpHeaders headers = new HttpHeaders();
            headers.set(AUTHORIZATION, String.format(BEARER, getAccessToken()));

            // GET request with headers only and no body.
            final HttpEntity requestEntity = new HttpEntity(headers);
            final HttpMethod httpMethod = HttpMethod.GET;

            integracaoBoletoPixLog.setJsonRequest(mapper.writeValueAsString(RestTemplateUtils.semToken(requestEntity)));
            integracaoBoletoPixLog.setUrlRequest(url);
            integracaoBoletoPixLog.setHttpMethod(httpMethod);

            final ConsultaPagCobrancaPixResponseBBDTO response = restTemplate.exchange(
                    url, httpMethod,requestEntity,
                    ConsultaPagCobrancaPixResponseBBDTO.class).getBody();

            integracaoBoletoPixLog.setJsonResponse(mapper.writeValueAsString(response));
            // The txid from the reply is stored in the log next to the E2E code, tying the two ids
            // together.
            integracaoBoletoPixLog.setTxid(response.getTxid());

            return response.toConsultaPixResponseDTO();
        } catch (RestException e) {
            final ConsultaPagCobrancaPixResponseBBDTO dtoErros = this
                    .converteErroResposta(e.getMessage(), ConsultaPagCobrancaPixResponseBBDTO.class);

            if (Objects.nonNull(dtoErros) && dtoErros.hasErro()) {
                integracaoBoletoPixLog.setDescricaoErro(dtoErros.getErrosConcatenado());
                integracaoBoletoPixLog.setJsonResponse(e.getMessage());

                throw new RestException(e.getStatus(), dtoErros.getErrosConcatenado());
            }

            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());

            throw new RestException(e.getStatus(), e.getMessage(), e);
        } catch (Exception e) {
            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());

            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
        } finally {
            salvarIntegracaoBoletoPixLog(integracaoBoletoPixLog);
        }
    }

    /**
     * Looks up a Pix payment by end-to-end id on the collection QR-code payments path and maps the
     * reply into the shared ConsultaPixResponseDTO.
     */
    @Override
    public ConsultaPixResponseDTO getPagamentoByE2E(String endToendIdentification) {
        final IntegracaoBoletoPixLog integracaoBoletoPixLog = new IntegracaoBoletoPixLog(
                TipoIntegracaoBoletoPix.CONSULTA_PIX_E2E);
        try {
            integracaoBoletoPixLog.setCodigoE2E(endToendIdentification);

            final String devAppKey = getParametro(ParametroGeralEnum.BOLETO_BB_API_DEV_APP_KEY);
            // Path is "<pix base>/arrecadacao-qrcodes/pagamentos/<e2e id>" with the app key as
            // query parameter.
            final String url = String.format("%s/arrecadacao-qrcodes/pagamentos/%s?gw-dev-app-key=%s",
                    getParametro(ParametroGeralEnum.BOLETO_BB_API_PIX_URL), endToendIdentification, devAppKey);

            final HttpHeaders headers = new HttpHeaders();
            headers.set(AUTHORIZATION, String.format(BEARER, getAccessToken()));

            final HttpEntity requestEntity = new HttpEntity(headers);
            final HttpMethod httpMethod = HttpMethod.GET;

            integracaoBoletoPixLog.setJsonRequest(mapper.writeValueAsString(RestTemplateUtils.semToken(requestEntity)));
            integracaoBoletoPixLog.setUrlRequest(url);
            integracaoBoletoPixLog.setHttpMethod(httpMethod);

            final ConsultaPagamentoPixResponseBBDTO response = restTemplate.exchange(url, httpMethod,
                    requestEntity, ConsultaPagamentoPixResponseBBDTO.class).getBody();

            integracaoBoletoPixLog.setJsonResponse(mapper.writeValueAsString(response));
            // The receiver conciliation code is logged as the txid; getPagamento later uses the
            // txid of the returned DTO for a second lookup.
            integracaoBoletoPixLog.setTxid(response.getCodigoConciliacaoRecebedor());

            return response.toConsultaPixE2EResponseDTO();
        } catch (RestException e) {
            final ConsultaPagamentoPixResponseBBDTO dtoErros = this
                    .converteErroResposta(e.getMessage(), ConsultaPagamentoPixResponseBBDTO.class);

            if (Objects.nonNull(dtoErros) && dtoErros.hasErro()) {
                integracaoBoletoPixLog.setDescricaoErro(dtoErros.getErrosConcatenado());
                integracaoBoletoPixLog.setJsonResponse(e.getMessage());

                throw new RestException(e.getStatus(), dtoErros.getErrosConcatenado());
            }

            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());

            throw new RestException(e.getStatus(), e.getMessage(), e);
        } catch (Exception e) {
            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());

            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
        } finally {
            salvarIntegracaoBoletoPixLog(integracaoBoletoPixLog);
        }
    }

    /**
     * Looks up a QR code payment by txid and agreement number, marks the result as found and, when
     * the reply's receipt guide code matches a bloqueto barcode, adds that bloqueto's id, entity,
     * year and number.
     */
    @Override
    public ConsultaPixResponseDTO getPagamentoByTxid(String txid, String numeroConvenio) {
        final IntegracaoBoletoPixLog integracaoBoletoPixLog = new IntegracaoBoletoPixLog(
                TipoIntegracaoBoletoPix.CONSULTA_PIX_TXID);
        try {
            integracaoBoletoPixLog.setTxid(txid);

            final String devAppKey = getParametro(ParametroGeralEnum.BOLETO_BB_API_DEV_APP_KEY);
            // Both the txid (path) and the agreement number (query) come from the caller without
            // changes.
            final String url = String.format("%s/arrecadacao-qrcodes/%s?numeroConvenio=%s&gw-dev-app-key=%s",
                    getParametro(ParametroGeralEnum.BOLETO_BB_API_PIX_URL), txid, numeroConvenio, devAppKey);

            final HttpHeaders headers = new HttpHeaders();
            headers.set(AUTHORIZATION, String.format(BEARER, getAccessToken()));

            final HttpEntity requestEntity = new HttpEntity(headers);
            final HttpMethod httpMethod = HttpMethod.GET;

            integracaoBoletoPixLog.setJsonRequest(mapper.writeValueAsString(RestTemplateUtils.semToken(requestEntity)));
            integracaoBoletoPixLog.setUrlRequest(url);
            integracaoBoletoPixLog.setHttpMethod(httpMethod);

            final ConsultaQrCodePagamentoPixResponseBBDTO response = restTemplate.exchange(url, httpMethod,
                    requestEntity, ConsultaQrCodePagamentoPixResponseBBDTO.class).getBody();

            integracaoBoletoPixLog.setJsonResponse(mapper.writeValueAsString(response));

            // The DTO's txid is overwritten with the one requested, whatever the mapping filled
            // in.
            final ConsultaPixResponseDTO responseDTO = response.toConsultaPixE2EResponseDTO();
            responseDTO.setTxid(txid);
            responseDTO.setPagamentoEncontrado(SimNao.SIM.getSigla());

            // The receipt guide code from the reply is used as the barcode key; when no bloqueto
            // matches, the boleto fields stay unset.
            final Optional<Bloqueto> boleto = bloquetoService.findByCodigoBarras(response.getCodigoGuiaRecebimento());
            if (boleto.isPresent()) {
                responseDTO.setIdkeyBoleto(boleto.get().getId_2());
                responseDTO.setEntidadeBoleto(boleto.get().getEntidade());
                responseDTO.setExercicioBoleto(boleto.get().getExercicioBloqueto());
                responseDTO.setNumeroBoleto(boleto.get().getBloqueto());
            }

            return responseDTO;
        } catch (RestException e) {
            final ConsultaPagamentoPixResponseBBDTO dtoErros = this
                    .converteErroResposta(e.getMessage(), ConsultaPagamentoPixResponseBBDTO.class);

            if (Objects.nonNull(dtoErros) && dtoErros.hasErro()) {
                integracaoBoletoPixLog.setDescricaoErro(dtoErros.getErrosConcatenado());
                integracaoBoletoPixLog.setJsonResponse(e.getMessage());

                throw new RestException(e.getStatus(), dtoErros.getErrosConcatenado());
            }

            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());

            throw new RestException(e.getStatus(), e.getMessage(), e);
        } catch (Exception e) {
            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());

            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
        } finally {
            salvarIntegracaoBoletoPixLog(integracaoBoletoPixLog);
        }
    }

    /**
     * Chooses how to look up a payment: with BOLETO_BB_CONSULTA_PG_COBRANCA filled and an E2E id
     * given, one charge lookup is made; otherwise a txid lookup and/or an E2E lookup followed by a
     * txid lookup. In every branch the bloqueto is then searched by the resulting txid.
     */
    @Override
    public ConsultaPixResponseDTO getPagamento(Optional<String> txid, Optional<String> endToendIdentification,
                                               Convenio convenio) {
        // Read directly instead of through getParametro, so an empty value is allowed and just
        // selects the else branch.
        final String parametroCosultaPagamento = parametroGeralService
                .getParamValueAsString(ParametroGeralEnum.BOLETO_BB_CONSULTA_PG_COBRANCA,
                        ModuloEnum.MODULO_TRIBUTARIO.getValue());

        ConsultaPixResponseDTO pagamento = new ConsultaPixResponseDTO();
        if(!parametroCosultaPagamento.isEmpty() && endToendIdentification.isPresent()){
            pagamento = getPagamentoCobrancaByE2E(endToendIdentification.get(), parametroCosultaPagamento);
        } else {
            // When only a txid is given, this is the single call made; with neither id, pagamento
            // stays an empty DTO.
            if (txid.isPresent()) {
                pagamento = getPagamentoByTxid(txid.get(), convenio.getNumeroConvenio());
            }

            // When an E2E id is present it wins: its result's txid drives a new txid lookup whose
            // result replaces any earlier one. Example: txid and E2E both given make three remote
            // calls, and the last is returned.
            if (endToendIdentification.isPresent()) {
                final ConsultaPixResponseDTO pagamentoByE2E = getPagamentoByE2E(endToendIdentification.get());
                final ConsultaPixResponseDTO pagamentoByTxid = getPagamentoByTxid(pagamentoByE2E.getTxid(),
                        convenio.getNumeroConvenio());
                pagamento = pagamentoByTxid;
            }
        }

        // fillBoletoInfo receives the Optional as is, including an empty one when no bloqueto has
        // that txid.
        final Optional<Bloqueto> bloqueto = bloquetoService.findByTxid(pagamento.getTxid());
        pagamento.fillBoletoInfo(bloqueto);

        return pagamento;
    }

    /**
     * Saves the log in a new transaction and only writes errors to the log output, so callers
     * never see a failure from this step.
     */
    private void salvarIntegracaoBoletoPixLog(final IntegracaoBoletoPixLog integracaoBoletoPixLog) {
        try {
            new TransactionTemplate(transactionManager, transactionDefinition).execute((status) ->
                    integracaoBoletoPixLogRepository.save(integracaoBoletoPixLog));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Saves a boleto emission error record with the serialized request, the raw response text and
     * the given details, in a new transaction; any error inside is logged and the lambda returns
     * null.
     */
    private void saveRespostaErro(final HttpEntity<EmissaoBoletoBBDTO> request,
                                  final String response,
                                  final Bloqueto boleto,
                                  final String observacao) {
        new TransactionTemplate(transactionManager, transactionDefinition).execute((status) -> {
            try {
                ErroBoletoRegistroOnline erroRegistroBoletoOnlineEntity = new ErroBoletoRegistroOnline();
                // A null request, when the failure happened before it was built, is stored as null
                // instead of serialized.
                erroRegistroBoletoOnlineEntity.setRequest(
                        Objects.nonNull(request) ? mapper.writeValueAsBytes(RestTemplateUtils.semToken(request)) : null);
                // The response text is stored as bytes from String.getBytes; a null response stays
                // null.
                erroRegistroBoletoOnlineEntity.setResponse(
                        Optional.ofNullable(response).map(String::getBytes).orElse(null));
                erroRegistroBoletoOnlineEntity.setDataHoraIntegracao(LocalDateTime.now());
                // Reads the boleto id without a null check, so the boleto is required.
                erroRegistroBoletoOnlineEntity.setIdBoleto(boleto.getId_2());
                erroRegistroBoletoOnlineEntity.setDetalhes(observacao);

                return erroBoletoRegistradoOnlineRepository.save(erroRegistroBoletoOnlineEntity);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * Tries to read an error message as JSON of the given type; a JsonProcessingException yields
     * null, which every caller checks before using the result.
     */
    private <T> T converteErroResposta(final String json, final Class<T> valueType) {
        try {
            return mapper.readValue(json, valueType);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Reads a tax-module general parameter and requires a non-empty value: empty gives
     * RestException 400 naming the parameter, and ParametroNaoEncontradoException becomes
     * RestException 500 with its message.
     */
    private String getParametro(final ParametroGeralEnum parametroGeralEnum) {
        try {
            final String valor = parametroGeralService.getParamValueAsString(parametroGeralEnum,
                    ModuloEnum.MODULO_TRIBUTARIO.getValue());

            if (StringUtils.isEmpty(valor)) {
                throw new RestException(HttpStatus.BAD_REQUEST,
                        String.format("O parâmetro %s não foi configurado.", parametroGeralEnum.name()));
            }

            return valor;
        } catch (ParametroNaoEncontradoException e) {
            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Returns the stored token for Banco do Brasil boleto operations when the token service has
     * one; otherwise fetches a new one and returns whatever saveIntegracaoToken gives back for the
     * reply.
     */
    public String getAccessToken() {
        final IntegracaoTokenService tokenService = getTokenService();
        final Optional<String> accessToken = tokenService.getAccessToken(Banco.CODIGO_BANCO_BRASIL,
                IntegracaoTokenOperation.BOLETO);

        if (accessToken.isPresent()) {
            return accessToken.get();
        }

        // Reached only when no token is stored; the whole OAuth reply is passed on so the token
        // service can store it.
        final JsonNode response = this.generateNewAccessToken();

        return tokenService.saveIntegracaoToken(Banco.CODIGO_BANCO_BRASIL, IntegracaoTokenOperation.BOLETO, response);
    }

    /**
     * Requests a token from the configured OAuth URL with the client credentials grant, sending
     * client id and secret as HTTP Basic auth.
     */
    public JsonNode generateNewAccessToken() {
        String oauthUrl = getParametro(ParametroGeralEnum.BOLETO_BB_OAUTH_URL);
        String clientId = getParametro(ParametroGeralEnum.BOLETO_BB_OAUTH_CLIENTID);
        String clientSecret = getParametro(ParametroGeralEnum.BOLETO_BB_OAUTH_CLIENTSECRET);
        // Basic auth value is base64 of "clientId:clientSecret"; for example id "a" and secret "b"
        // encode "a:b".
        String authorizationBase64 = Base64.getEncoder()
                .encodeToString((clientId + ":" + clientSecret).getBytes());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.set(HttpHeaders.AUTHORIZATION, String.format("Basic %s", authorizationBase64));

        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        // Form body with the single field grant_type=client_credentials, matching the
        // form-urlencoded content type set above.
        body.add("grant_type", "client_credentials");

        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(body, headers);

        JsonNode response = restTemplate.exchange(oauthUrl, HttpMethod.POST, httpEntity,
                JsonNode.class).getBody();

        // A null body or one without access_token fails with status 400, so callers always get a
        // reply holding that field.
        if(Objects.isNull(response) || !response.has("access_token")) {
            throw new RestException(HttpStatus.BAD_REQUEST, "Não foi possível buscar o token.");
        }

        return response;
    }

    /**
     * Requires the bloqueto year and fills nosso número and its digit only when nosso número is
     * still null, so an existing number is never replaced and repeated calls change nothing.
     */
    @Override
    public void beforeGenerateBoleto(Bloqueto boleto) {
        if (Objects.isNull(boleto.getExercicioBloqueto())) {
            throw new EloValidationException("É necessário o exercício do bloqueto para gerar o nosso número.");
        }

        if (Objects.isNull(boleto.getNossoNumero())) {
            String nossoNumero = gerarNossoNumero(boleto);
            String dv = gerarDVNossoNumero(nossoNumero);

            boleto.setNossoNumero(nossoNumero);
            boleto.setDvNossoNumero(dv);
        }
    }

    /**
     * Joins the agreement number left-padded to 7 digits, the entity as text, the last two digits
     * of the year and the first 7 characters of the bloqueto number left-padded to 7. Example:
     * agreement "12345", entity 1, year 2024, bloqueto 123 give "0012345" + "1" + "24" +
     * "0000123".
     */
    private String gerarNossoNumero(Bloqueto boleto) {
        // substring(2, 4) assumes a year of at least four characters; a shorter value throws
        // StringIndexOutOfBoundsException.
        return StringUtils.leftPad(boleto.getModeloBloqueto().getConvenio().getNumeroConvenio(), 7, "0")
                + boleto.getEntidade()
                + boleto.getExercicioBloqueto().toString().substring(2, 4)
                + StringUtils.leftPad(StringUtils
                        .substring(boleto.getBloqueto().toString(), 0, 7), 7, "0");
    }

    /**
     * Computes a modulo 11 check digit for the nosso número and returns it as a single character.
     */
    private String gerarDVNossoNumero(String nossoNumero) {
        Integer nossoNumeroDV = GeradorDigitoVerificador.geradorDigitoVerificadorMod11(nossoNumero);

        // Any result above 9, such as 10, does not fit one digit and is replaced by 0, so the
        // digit is always "0" to "9".
        if (nossoNumeroDV > 9) {
            nossoNumeroDV = 0;
        }

        return String.valueOf(nossoNumeroDV);
    }

    /**
     * Fixed barcode type for Banco do Brasil with a 7-position agreement, which matches the
     * 7-digit padding in gerarNossoNumero.
     */
    @Override
    public TipoCodigoBarras getTipoCodigoBarras() {
        return TipoCodigoBarras.BOLETO_BANCARIO_BB_CONVENIO_7_POSICOES;
    }

    @Override
    public Long getCodigoBanco() {
        return Banco.CODIGO_BANCO_BRASIL;
    }

    /**
     * Returns the first injected token service that accepts "DEFAULT", in list order, and fails
     * with a validation exception when none does.
     */
    private IntegracaoTokenService getTokenService() {
        return integracaoTokenServices.stream()
                .filter(s -> s.accept("DEFAULT"))
                .findFirst()
                .orElseThrow(() -> new EloValidationException("Não encontrado service para lidar com o tipo de" +
                        " token DEFAULT"));
    }
}

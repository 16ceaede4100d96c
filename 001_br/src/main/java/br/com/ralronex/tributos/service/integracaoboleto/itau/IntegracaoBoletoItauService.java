/*
 * Calls the bank's Pix API over a client-certificate connection for three jobs: creating a charge
 * with due date for a bloqueto, changing an existing charge, and looking up a received payment by
 * its end-to-end id. Each operation reads the entity's ParametroPix for the certificate and
 * password, obtains an access token through ItauUtilsService, builds the URL from the
 * BOLETO_ITAU_API_PIX_URL parameter, and exchanges JSON through RestTemplateUtils. Every call
 * fills an IntegracaoBoletoPixLog with the request (stripped of the token), the URL, the method,
 * and the response or error. That log is stored in its own new transaction. Failures of the create
 * and change calls come back as RestException, with the bank's error body parsed into a summary
 * where possible.
 */
package br.com.ralronex.tributos.service.integracaoboleto.itau;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.ParametroPix;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;
import br.com.ralronex.tributos.dto.integracaoboleto.ConsultaPixResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.IntegracaoPixResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.itau.CodigoBarrasQrCodePixItauDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.itau.GerarQrCodePixItauRequestDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.itau.QrCodePixItauErroDTO;
import br.com.ralronex.tributos.dto.itau.ItauPixPago;
import br.com.ralronex.tributos.enums.integracaoboleto.TipoIntegracaoBoletoPix;
import br.com.ralronex.tributos.repository.ParametroPixRepository;
import br.com.ralronex.tributos.repository.integracaoboleto.IntegracaoBoletoPixLogRepository;
import br.com.ralronex.tributos.service.BloquetoService;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoPix;
import br.com.ralronex.tributos.util.AmbienteUtils;
import br.com.ralronex.tributos.util.RestTemplateUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.Validate;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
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

@Slf4j
@Service
@RequiredArgsConstructor
public class IntegracaoBoletoItauService implements IntegracaoPix {

    /**
     * Sent as the x-itau-flowID header by getHttpHeaders, so every request built there carries the
     * same value.
     */
    private static String ITAU_FLOW_ID = "f68492aa-81ed-4de2-8447-54ff780717a0";

    private final ObjectMapper mapper;

    private final IntegracaoBoletoPixLogRepository integracaoBoletoPixLogRepository;

    private final PlatformTransactionManager transactionManager;

    /**
     * Shared by salvarIntegracaoBoletoPixLog; REQUIRES_NEW suspends any caller transaction, so the
     * log row commits or rolls back on its own.
     */
    private final TransactionDefinition transactionDefinition = new DefaultTransactionDefinition(
            TransactionDefinition.PROPAGATION_REQUIRES_NEW);

    private final ParametroPixRepository parametroPixRepository;

    /**
     * Read only by getHttpHeaders to decide which header carries the token.
     */
    private final ConfigurableEnvironment configurableEnvironment;

    /**
     * Supplies the entity whose certificate is used for end-to-end payment lookups, which have no
     * bloqueto to take it from.
     */
    private final ContextService contextService;

    private final BloquetoService bloquetoService;

    /**
     * Source of configuration parameters and access tokens, and for creation and lookup also of
     * the prepared request entity with headers.
     */
    private final ItauUtilsService itauUtilsService;

    /**
     * Creates the charge with a PUT to cobv/{txid} and returns the copy-and-paste text and the
     * txid from the bank's reply. The log save is attempted in the finally block, on success and
     * failure alike.
     */
    @Override
    public IntegracaoPixResponseDTO generateQrCodePix(Bloqueto bloqueto) {

        // Created before the try so the catch and finally blocks can fill and save it even when
        // validation fails.
        IntegracaoBoletoPixLog integracaoBoletoPixLog = new IntegracaoBoletoPixLog(
                TipoIntegracaoBoletoPix.GERA_PIX);
        try {

            // A null bloqueto throws IllegalArgumentException, which the generic catch turns into
            // a 500; the log is then saved without a bloqueto id.
            Validate.notNull(bloqueto,
                    "O boleto é obrigatório para gerar o qrcode do pix.");
            integracaoBoletoPixLog.setBloqueto(bloqueto.getId_2());

            log.debug("IdBoleto {}: Iniciando processo para login na api", bloqueto.getId_2());

            String txid = bloqueto.generateTxIdPix();

            log.debug("IdBoleto {}: gerou o txId", bloqueto.getId_2());

            String url = String.format("%s/cobv/%s", itauUtilsService.getParametro(
                    ParametroGeralEnum.BOLETO_ITAU_API_PIX_URL), txid);

            log.debug("idBoleto {}: criouUrl", bloqueto.getId_2());

            ParametroPix parametroPix = parametroPixRepository
                    .getByEntidade(bloqueto.getEntidade());

            log.debug("IdBoleto {}: Buscou o ParametroPix",  bloqueto.getId_2());

            // Both values are null when the entity has no ParametroPix row, and they are passed on
            // as they are.
            byte[] certificado = Optional.ofNullable(parametroPix)
                    .map(ParametroPix::getCertificadoItau).orElse(null);
            String senhaCertificado = Optional.ofNullable(parametroPix)
                    .map(ParametroPix::getSenhaCertificadoItau).orElse(null);

            log.debug("IdBoleto {}: Buscou os dados do certificado",  bloqueto.getId_2());

            String accessToken = itauUtilsService.getAccessToken(certificado, senhaCertificado, "Boleto ",
                    bloqueto.getId_2().toString());

            // createHeaders wraps the body built from the bloqueto together with the token
            // headers.
            GerarQrCodePixItauRequestDTO dto = GerarQrCodePixItauRequestDTO.from(bloqueto);
            HttpEntity<GerarQrCodePixItauRequestDTO> requestEntity = itauUtilsService
                    .createHeaders(accessToken, dto, "Boleto", bloqueto.getId_2().toString());
            HttpMethod httpMethod = HttpMethod.PUT;

            // The HttpEntity is serialized without the token headers before the call, so the
            // request is logged even if the exchange throws.
            integracaoBoletoPixLog.setJsonRequest(mapper.writeValueAsString(RestTemplateUtils.semToken(requestEntity)));
            integracaoBoletoPixLog.setHttpMethod(httpMethod);
            integracaoBoletoPixLog.setUrlRequest(url);

            log.debug("IdBoleto {}: Montou o corpo da requisição",  bloqueto.getId_2());

            // A client built with the entity's certificate performs the exchange. The body is read
            // as a generic JsonNode, so only the two fields read below are needed.
            JsonNode response = RestTemplateUtils.getRestTemplateComCertificado(certificado, senhaCertificado)
                    .exchange(url, httpMethod, requestEntity, JsonNode.class)
                    .getBody();

            log.debug("IdBoleto {}: Retornou a requisição",  bloqueto.getId_2());

            integracaoBoletoPixLog.setJsonResponse(mapper.writeValueAsString(response));

            IntegracaoPixResponseDTO resultDto = new IntegracaoPixResponseDTO();
            // If either field is missing from the reply, the lookup fails here; the failure
            // reaches the generic catch and is reported as a 500.
            resultDto.setTextoQrCode(response.get("pixCopiaECola").asText());
            resultDto.setTxid(response.get("txid").asText());

            return resultDto;
        } catch (RestException e) {
            // The RestException message is taken to be the bank's JSON error body. Its parsed
            // summary becomes both the log description and the new exception message, the raw text
            // is kept as the response, and the original status is preserved.
            QrCodePixItauErroDTO dtoErros = converteErroResposta(e.getMessage());
            integracaoBoletoPixLog.setDescricaoErro(dtoErros.getErrosConcatenado());
            integracaoBoletoPixLog.setJsonResponse(e.getMessage());
            throw new RestException(e.getStatus(), dtoErros.getErrosConcatenado(), e);
        } catch (Exception e) {
            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());
            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
        } finally {
            // The null check is needed because this block also runs when validation rejected a
            // null bloqueto.
            log.debug("IdBoleto {}: Começou a salvar o log",  bloqueto != null ? bloqueto.getId_2() : null);
            salvarIntegracaoBoletoPixLog(integracaoBoletoPixLog);
            log.debug("IdBoleto {}: Terminou de salvar o log",  bloqueto != null ? bloqueto.getId_2() : null);
        }
    }

    /**
     * Changes an existing charge with a PATCH to cobv/{txid}, using the txid carried by the DTO.
     * Here the log is saved only on failure; on success it is returned unsaved to the caller, with
     * the response filled in.
     */
    @Override
    public IntegracaoBoletoPixLog updateCodigoBarrasBoleto(
            CodigoBarrasQrCodePixItauDTO boleto)
            throws JobInstanceAlreadyCompleteException, JobExecutionAlreadyRunningException, JobParametersInvalidException, JobRestartException {

        IntegracaoBoletoPixLog integracaoBoletoPixLog = new IntegracaoBoletoPixLog(
                TipoIntegracaoBoletoPix.ALTERA_CODIGO_BARRAS_QR_CODE);
        try {
            Validate.notNull(boleto,
                    "O boleto é obrigatório para fazer a alteração");
            integracaoBoletoPixLog.setBloqueto(boleto.getId());

            String txid = boleto.getTxid();

            String url = String
                    .format("%s/cobv/%s", itauUtilsService.getParametro(
                            ParametroGeralEnum.BOLETO_ITAU_API_PIX_URL), txid);

            GerarQrCodePixItauRequestDTO dto = GerarQrCodePixItauRequestDTO
                    .alteracaoQrCodePixItau(boleto);

            ParametroPix parametroPix = parametroPixRepository
                    .getByEntidade(boleto.getEntidade());
            byte[] certificado = Optional.ofNullable(parametroPix)
                    .map(ParametroPix::getCertificadoItau).orElse(null);
            String senhaCertificado = Optional.ofNullable(parametroPix)
                    .map(ParametroPix::getSenhaCertificadoItau).orElse(null);
            HttpMethod httpMethod = HttpMethod.PATCH;

            // Headers are built locally by getHttpHeaders, which also fetches the token, instead
            // of through createHeaders as in the other two operations.
            HttpHeaders headers = getHttpHeaders(certificado, senhaCertificado, boleto.getId());
            HttpEntity<GerarQrCodePixItauRequestDTO> requestEntity = new HttpEntity<>(dto,
                    headers);

            integracaoBoletoPixLog.setJsonRequest(mapper.writeValueAsString(RestTemplateUtils.semToken(requestEntity)));
            integracaoBoletoPixLog.setHttpMethod(httpMethod);
            integracaoBoletoPixLog.setUrlRequest(url);
            // Only this operation records the txid in the log; generation records the bloqueto id
            // and lookup records the end-to-end id.
            integracaoBoletoPixLog.setTxid(txid);

            JsonNode response = RestTemplateUtils.getRestTemplateComCertificado(certificado, senhaCertificado)
                    .exchange(url, httpMethod, requestEntity, JsonNode.class)
                    .getBody();

            integracaoBoletoPixLog.setJsonResponse(mapper.writeValueAsString(response));

            return integracaoBoletoPixLog;
        } catch (RestException e) {
            QrCodePixItauErroDTO dtoErros = converteErroResposta(e.getMessage());
            integracaoBoletoPixLog.setDescricaoErro(dtoErros.getErrosConcatenado());
            integracaoBoletoPixLog.setJsonResponse(e.getMessage());
            // Saved before rethrowing because this method has no finally block.
            salvarIntegracaoBoletoPixLog(integracaoBoletoPixLog);
            throw new RestException(e.getStatus(), dtoErros.getErrosConcatenado(), e);
        } catch (Exception e) {
            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());
            salvarIntegracaoBoletoPixLog(integracaoBoletoPixLog);
            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Builds JSON headers with a fresh random correlation id per request, the fixed flow id, and
     * the OAuth client id as the api key.
     */
    private HttpHeaders getHttpHeaders(byte[] certificado, String senhaCertificado, Long idBoleto)
            throws JsonProcessingException {
        String clientId = itauUtilsService.getParametro(
                ParametroGeralEnum.BOLETO_ITAU_OAUTH_CLIENTID);

        String accessToken = itauUtilsService.getAccessToken(certificado, senhaCertificado,
                "Boleto", idBoleto.toString());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("x-itau-correlationID", UUID.randomUUID().toString());
        headers.set("x-itau-flowID", ITAU_FLOW_ID);
        headers.set("x-itau-apikey", clientId);
        // Only the "oxy" environment sends the token as a Bearer Authorization header; every other
        // environment sends it in x-sandbox-token instead.
        if (AmbienteUtils.getAmbiente(configurableEnvironment).equals("oxy")) {
            headers.set("Authorization", String.format("Bearer %s", accessToken));
        } else {
            headers.set("x-sandbox-token", accessToken);
        }
        return headers;
    }

    // Grava o log em uma transação nova, para que persista mesmo se a transação atual falhar
    private void salvarIntegracaoBoletoPixLog(
            IntegracaoBoletoPixLog integracaoBoletoPixLog) {
        // A new template is built for each call over the shared REQUIRES_NEW definition.
        TransactionTemplate transactionTemplate = new TransactionTemplate(
                transactionManager, transactionDefinition);
        try {
            transactionTemplate.execute(status -> {
                // Errors from the save are logged and swallowed at both levels, so a failed log
                // write never replaces the result or exception of the integration call that
                // triggered it.
                try {
                    return integracaoBoletoPixLogRepository.save(integracaoBoletoPixLog);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    return null;
                }
            });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Parses an error body into QrCodePixItauErroDTO. If the text is not valid JSON for that type,
     * it returns a DTO whose title explains the parse failure, so callers still get an object to
     * summarize.
     */
    private QrCodePixItauErroDTO converteErroResposta(String json) {
        try {
            return mapper.readValue(json, QrCodePixItauErroDTO.class);
        } catch (JsonProcessingException e) {
            QrCodePixItauErroDTO erroDTO = new QrCodePixItauErroDTO();
            erroDTO.setTitle("Erro ao ler o json do retorno com erro. " + e.getMessage());
            return erroDTO;
        }
    }

    /**
     * Reports the bank code of this IntegracaoPix implementation.
     */
    @Override
    public Long getCodigoBanco() {
        return Banco.CODIGO_BANCO_ITAU;
    }

    /**
     * Resolves a payment through its end-to-end id, then attaches the bloqueto found by the txid
     * the bank returned. fillBoletoInfo receives the Optional as it is, which is empty when no
     * bloqueto matches.
     */
    @Override
    public ConsultaPixResponseDTO getPagamento(Optional<String> txid, Optional<String> endToendIdentification,
            Convenio convenio) {

        if (endToendIdentification.isPresent()) {
            ConsultaPixResponseDTO pagamento = getPagamentoByE2E(endToendIdentification.get());
            Optional<Bloqueto> bloqueto = bloquetoService.findByTxid(pagamento.getTxid());
            pagamento.fillBoletoInfo(bloqueto);
            return pagamento;
        } else {
            throw new RestException(HttpStatus.NOT_IMPLEMENTED,
                    String.format("Pesquisa por txid ainda não implementada para o convenio %s.",
                            convenio.getConvenio()));
        }
    }

    /**
     * Reads a received Pix with a GET to pix/{e2eid}, using the certificate of the context's main
     * entity rather than that of a bloqueto. The body given to createHeaders is null because the
     * GET carries none.
     */
    @Override
    public ConsultaPixResponseDTO getPagamentoByE2E(String endToendIdentification) {
        IntegracaoBoletoPixLog integracaoBoletoPixLog = new IntegracaoBoletoPixLog(
                TipoIntegracaoBoletoPix.CONSULTA_PIX_E2E);

        try {
            integracaoBoletoPixLog.setCodigoE2E(endToendIdentification);
            String url = String
                    .format("%s/pix/%s", itauUtilsService.getParametro(
                            ParametroGeralEnum.BOLETO_ITAU_API_PIX_URL), endToendIdentification);
            ParametroPix parametroPix = parametroPixRepository
                    .getByEntidade(contextService.getEntidadePrincipal());
            byte[] certificado = Optional.ofNullable(parametroPix)
                    .map(ParametroPix::getCertificadoItau).orElse(null);
            String senhaCertificado = Optional.ofNullable(parametroPix)
                    .map(ParametroPix::getSenhaCertificadoItau).orElse(null);
            String accessToken = itauUtilsService.getAccessToken(certificado, senhaCertificado, "E2E",
                    endToendIdentification);

            HttpEntity<ConsultaPixResponseDTO> requestEntity = itauUtilsService.createHeaders(accessToken, null, "E2E", endToendIdentification);
            HttpMethod httpMethod = HttpMethod.GET;

            integracaoBoletoPixLog.setJsonRequest(mapper.writeValueAsString(RestTemplateUtils.semToken(requestEntity)));
            integracaoBoletoPixLog.setUrlRequest(url);
            integracaoBoletoPixLog.setHttpMethod(httpMethod);

            ItauPixPago response = RestTemplateUtils
                    .getRestTemplateComCertificado(certificado, senhaCertificado)
                    .exchange(url, httpMethod, requestEntity, ItauPixPago.class)
                    .getBody();
            integracaoBoletoPixLog.setJsonResponse(mapper.writeValueAsString(response));

            return ConsultaPixResponseDTO.fromItauPixPago(response);
        } catch (RestException e) {
            throw new RestException(e.getStatus(), e.getMessage(), e);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            salvarIntegracaoBoletoPixLog(integracaoBoletoPixLog);
        }
    }
}

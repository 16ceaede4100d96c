/*
 * Obtains OAuth access tokens for the bank's boleto and PIX APIs and reuses a stored token when
 * one exists. getAccessToken asks the token store for a BOLETO token. If none is stored,
 * generateNewAccessToken posts a form-encoded request, using a stored refresh token when there is
 * one and a password grant otherwise, and the refresh-token store saves the response.
 * getAccessTokenWithCertificate follows the same path for PIX, with a client-credentials grant
 * sent over a client-certificate RestTemplate. Both stores are picked from injected lists as the
 * first entry that accepts "DEFAULT", and request failures surface as RestException.
 */
package br.com.ralronex.tributos.service.integracaoboleto.sicredi;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.enums.IntegracaoTokenOperation;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoRefreshTokenService;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoTokenService;
import br.com.ralronex.tributos.util.RestTemplateUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class AutenticacaoSicrediService {

    /**
     * Candidate token stores; getTokenService takes the first one accepting "DEFAULT", so list
     * order decides when several accept.
     */
    private final List<IntegracaoTokenService> integracaoTokenServices;

    /**
     * Candidate refresh-token stores, resolved the same way as the token stores by
     * getRefreshTokenService.
     */
    private final List<IntegracaoRefreshTokenService> integracaoRefreshTokenServices;

    private final ParametroGeralService parametroGeralService;

    /**
     * Used only to parse the body of a failed boleto token request in converteErroResposta.
     */
    private final ObjectMapper mapper;

    private static final String URL_TOKEN = "/auth/openapi/token";

    /**
     * Sent as a single scope value in the PIX client-credentials request.
     */
    private static final String SCOPE_TOKEN_PIX_FEBRABAN = "cob.write+cob.read+cobv.write+cobv.read+webhook.read+webhook.write";

    /**
     * Returns the stored BOLETO token if present; otherwise requests a new one and returns
     * whatever the refresh-token store yields when saving the response.
     */
    public String getAccessToken(String url, String beneficiario, String cooperativa) {
        IntegracaoTokenService tokenService = getTokenService();

        Optional<String> accessToken = tokenService.getAccessToken(Banco.CODIGO_SICREDI, IntegracaoTokenOperation.BOLETO);
        if (accessToken.isPresent()) {
            return accessToken.get();
        }

        // Resolving the store before the HTTP call means a missing "DEFAULT" store fails with
        // EloValidationException before any request is sent.
        IntegracaoRefreshTokenService refreshTokenService = getRefreshTokenService();
        JsonNode response = generateNewAccessToken(url, beneficiario, cooperativa);
        return refreshTokenService.saveIntegracaoWithRefreshToken(Banco.CODIGO_SICREDI, IntegracaoTokenOperation.BOLETO, response);
    }

    /**
     * Public and callable on its own: it always hits the endpoint and does not check for a stored
     * access token first.
     */
    public JsonNode generateNewAccessToken(String url, String beneficiario, String cooperativa) {
        final IntegracaoRefreshTokenService refreshTokenService = getRefreshTokenService();
        final Optional<String> refreshToken = refreshTokenService.getRefreshToken(Banco.CODIGO_SICREDI, IntegracaoTokenOperation.BOLETO);
        // url is the API base, so a base X becomes X/auth/openapi/token.
        final String urlToken = url.concat(URL_TOKEN);
        // The x-api-key header and the password both come from the tax module's general
        // parameters.
        final String acessToken = parametroGeralService.getParamValueAsString(ParametroGeralEnum.BOLETO_SICREDI_TOKEN,
                ModuloEnum.MODULO_TRIBUTARIO.getValue());
        final String codigoAcesso = parametroGeralService.getParamValueAsString(ParametroGeralEnum.BOLETO_CODIGO_ACESSO_SICREDI,
                ModuloEnum.MODULO_TRIBUTARIO.getValue());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.add("x-api-key", acessToken);
        headers.add("context", "COBRANCA");

        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("scope", "cobranca");

        // A stored refresh token selects the refresh_token grant; otherwise the password grant
        // uses beneficiario followed directly by cooperativa as username, e.g. "123" and "0100"
        // give "1230100".
        if (refreshToken.isPresent()) {
            body.add("grant_type", "refresh_token");
            body.add("refresh_token", refreshToken.get());
        } else {
            body.add("grant_type", "password");
            body.add("username", beneficiario.concat(cooperativa));
            body.add("password", codigoAcesso);
        }

        final HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(body, headers);

        JsonNode response;
        try {
            ResponseEntity<JsonNode> jsonResponse = RestTemplateUtils.restTemplate.exchange(urlToken, HttpMethod.POST, httpEntity, JsonNode.class);
            response = jsonResponse.getBody();
        } catch (RestException e) {
            JsonNode jsonNode = converteErroResposta(e.getMessage());
            if (jsonNode.has("error_description")) {
                throw new RestException(e.getStatus(), jsonNode.get("error_description").asText(), e);
            }
            throw e;
        } catch (Exception ex) {
            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage(), ex);
        }
        // This check sits outside the try, so a null body or a body without access_token surfaces
        // as a 400, not a wrapped 500.
        if (Objects.isNull(response) || !response.has("access_token")) {
            throw new RestException(HttpStatus.BAD_REQUEST, "Não foi possível buscar o token.");
        }
        return response;
    }

    /**
     * Same cached-or-new flow for the PIX operation, but the response is saved through the token
     * store, with no refresh-token step.
     */
    public String getAccessTokenWithCertificate(byte[] certificado, String senhaCertificado) {
        IntegracaoTokenService tokenService = getTokenService();

        Optional<String> accessToken = tokenService.getAccessToken(Banco.CODIGO_SICREDI, IntegracaoTokenOperation.PIX);
        if (accessToken.isPresent()) {
            return accessToken.get();
        }
        JsonNode response = generateNewAccessTokenWithCertificate(certificado, senhaCertificado);
        return tokenService.saveIntegracaoToken(Banco.CODIGO_SICREDI, IntegracaoTokenOperation.PIX, response);
    }

    private JsonNode generateNewAccessTokenWithCertificate(byte[] certificado, String senhaCertificado) {
        // The base URL comes from a general parameter, and "/oauth/token" is appended to it.
        final String urlToken = String.format("%s/oauth/token",
                parametroGeralService.getParamValueAsString(ParametroGeralEnum.PIX_SICREDI_URL, ModuloEnum.MODULO_TRIBUTARIO.getValue()));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.set(HttpHeaders.AUTHORIZATION, String.format("Basic %s", getAuthBase64()));

        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("grant_type", "client_credentials");
        body.add("scope", SCOPE_TOKEN_PIX_FEBRABAN);

        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(body, headers);
        try {
            // A RestTemplate carrying the client certificate is built on every token request.
            RestTemplate restTemplateComCertificado = RestTemplateUtils.getRestTemplateComCertificado(certificado, senhaCertificado);
            ResponseEntity<JsonNode> jsonResponse = restTemplateComCertificado.exchange(urlToken, HttpMethod.POST, httpEntity, JsonNode.class);
            JsonNode response = jsonResponse.getBody();
            if (Objects.isNull(response) || !response.has("access_token")) {
                throw new RestException(HttpStatus.BAD_REQUEST, "Não foi possível localizar o token de autenticação do Sicredi.");
            }
            return response;
        } catch (RestException e) {
            throw e;
        } catch (Exception ex) {
            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * Builds the Basic credential as Base64 of clientId + ":" + clientSecret, e.g. "id" and "sec"
     * give "aWQ6c2Vj".
     */
    private String getAuthBase64() {
        final String clientId = parametroGeralService.getParamValueAsString(ParametroGeralEnum.PIX_SICREDI_CLIENT_ID,
                ModuloEnum.MODULO_TRIBUTARIO.getValue());
        final String clientSecret = parametroGeralService.getParamValueAsString(ParametroGeralEnum.PIX_SICREDI_CLIENT_SECRET,
                ModuloEnum.MODULO_TRIBUTARIO.getValue());

        return Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes());
    }

    /**
     * If the text is not valid JSON, logs it and throws an unchecked RuntimeException, which
     * replaces the original RestException.
     */
    private JsonNode converteErroResposta(String json) {
        try {
            return mapper.readValue(json, JsonNode.class);
        } catch (JsonProcessingException e) {
            log.error("Erro ao ler o json do retorno com erro. " + json, e);
            throw new RuntimeException("Erro ao ler o json do retorno com erro. " + json);
        }
    }

    /**
     * Fails with EloValidationException when no injected store accepts "DEFAULT".
     */
    private IntegracaoTokenService getTokenService() {
        return integracaoTokenServices.stream()
                .filter(s -> s.accept("DEFAULT"))
                .findFirst()
                .orElseThrow(() -> new EloValidationException("Não encontrado service para lidar com o tipo de token DEFAULT"));
    }

    private IntegracaoRefreshTokenService getRefreshTokenService() {
        return integracaoRefreshTokenServices.stream()
                .filter(s -> s.accept("DEFAULT"))
                .findFirst()
                .orElseThrow(() -> new EloValidationException("Não encontrado service para lidar com o tipo de token DEFAULT"));
    }

}

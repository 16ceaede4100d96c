/*
 * Obtains and reuses OAuth access tokens for the bank's boleto API, and builds the headers each
 * API call needs. getAccessToken first asks the first registered IntegracaoTokenService that
 * accepts "JWT" for a stored token under the bank code and the BOLETO operation. Only when none is
 * found does generateNewAccessToken post a client_credentials request over a certificate-bearing
 * RestTemplate, and the full JSON response is then handed back to the token service to store.
 * Callers pass the returned token to createHeaders. Every required setting comes from
 * getParametro, which turns a null or empty parameter into a 500 RestException.
 */
package br.com.ralronex.tributos.service.integracaoboleto.itau;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.enums.IntegracaoTokenOperation;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.impl.exception.ParametroNaoEncontradoException;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoTokenService;
import br.com.ralronex.tributos.util.AmbienteUtils;
import br.com.ralronex.tributos.util.RestTemplateUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
@RequiredArgsConstructor
@Slf4j
public class ItauUtilsService {
	/**
	 * Sent unchanged as x-itau-flowID on the token request and on every header set built here,
	 * while the correlation ID is new for each request.
	 */
	private static String ITAU_FLOW_ID = "f68492aa-81ed-4de2-8447-54ff780717a0";

	private final List<IntegracaoTokenService> integracaoTokenServices;
	private final ParametroGeralService parametroGeralService;
	private final ConfigurableEnvironment configurableEnvironment;

	/**
	 * Returns the stored token when one exists; otherwise it generates a token and returns
	 * whatever saveIntegracaoToken yields from the raw response. The token service is resolved
	 * before anything else, so a missing JWT handler fails with EloValidationException even when
	 * no network call would be needed.
	 */
	public String getAccessToken(byte[] certificado, String senhaCertificado, String identifyer, String identifyerValue) throws JsonProcessingException {
		IntegracaoTokenService tokenService = getTokenService();

		logDebug(identifyer, identifyerValue, "Buscando token");

		Optional<String> accessToken = tokenService.getAccessToken(Banco.CODIGO_BANCO_ITAU, IntegracaoTokenOperation.BOLETO);

		if (accessToken.isPresent()) {
			logDebug(identifyer, identifyerValue, "Token encontrado");
			return accessToken.get();
		}

		logDebug(identifyer, identifyerValue, "Não há um token válido. Será gerado um novo");

		JsonNode response = generateNewAccessToken(certificado, senhaCertificado, identifyer, identifyerValue);

		logDebug(identifyer, identifyerValue, "Token gerado. Salvando no banco para utilização");

		return tokenService.saveIntegracaoToken(Banco.CODIGO_BANCO_ITAU, IntegracaoTokenOperation.BOLETO, response);
	}

	public <T> HttpEntity<T> createHeaders(String accessToken, T body, String identifyer, String identifyerValue) {
		String clientId = getParametro(ParametroGeralEnum.BOLETO_ITAU_OAUTH_CLIENTID);
		logDebug(identifyer, identifyerValue, "Buscou o clientId");

		logDebug(identifyer, identifyerValue, "Montou a requisição");

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		// Only the environment named exactly "oxy" gets a standard Bearer Authorization header;
		// every other environment sends the raw token in x-sandbox-token instead.
		if (AmbienteUtils.getAmbiente(configurableEnvironment).equals("oxy")) {
			headers.set(HttpHeaders.AUTHORIZATION, String.format("Bearer %s", accessToken));
		} else {
			headers.set("x-sandbox-token", accessToken);
		}

		// Each call gets its own random UUID, so each request carries a distinct correlation ID.
		headers.set("x-itau-correlationID", UUID.randomUUID().toString());
		headers.set("x-itau-flowID", ITAU_FLOW_ID);
		// The OAuth client ID is also sent as the API key header.
		headers.set("x-itau-apikey", clientId);

		logDebug(identifyer, identifyerValue, "Montou os headers");
		return new HttpEntity<>(body, headers);
	}

	private JsonNode generateNewAccessToken(byte[] certificado, String senhaCertificado, String identifyer, String identifyerValue) {
		logDebug(identifyer, identifyerValue, "Iniciando geração do Access Token");

		String oauthUrl = getParametro(ParametroGeralEnum.BOLETO_ITAU_OAUTH_URL);
		String clientId = getParametro(ParametroGeralEnum.BOLETO_ITAU_OAUTH_CLIENTID);
		String clientSecret = getParametro(ParametroGeralEnum.BOLETO_ITAU_OAUTH_CLIENTSECRET);
		logDebug(identifyer, identifyerValue, "Buscou os parametros para a  geração do Access Token");

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		headers.set("x-itau-correlationID", UUID.randomUUID().toString());
		headers.set("x-itau-flowID", ITAU_FLOW_ID);

		MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
		body.add("grant_type", "client_credentials");
		body.add("client_id", clientId);
		body.add("client_secret", clientSecret);

		HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(body, headers);

		try {
			JsonNode response = RestTemplateUtils.getRestTemplateComCertificado(certificado, senhaCertificado)
					.exchange(oauthUrl, HttpMethod.POST, httpEntity, JsonNode.class)
					.getBody();

			// A body without access_token counts as a failure even when the HTTP status was
			// successful; the response text for the log is built only when debug logging is on.
			if (Objects.isNull(response) || !response.has("access_token")) {
                if (log.isDebugEnabled()) {
                    String responseString = Optional.ofNullable(response).map(Object::toString).orElse("A resposta veio nula");

					logDebug(identifyer, identifyerValue, String.format("Erro na resposta de geração do token: %s", responseString));
                }

				throw new RestException(HttpStatus.BAD_REQUEST, "Não foi possível buscar o token.");
			}

			return response;
		} catch (RestException e) {
			throw e;
		} catch (Exception ex) {
			throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage(), ex);
		}
	}

	private IntegracaoTokenService getTokenService() {
		// Picks the first service, in list order, whose accept returns true for "JWT".
		return integracaoTokenServices.stream()
				.filter(s -> s.accept("JWT"))
				.findFirst()
				.orElseThrow(() -> new EloValidationException("Não encontrado service para lidar com o tipo de token JWT"));
	}

	public String getParametro(ParametroGeralEnum parametroGeralEnum) {
		try {
			String valor = this.parametroGeralService.getParamValueAsString(parametroGeralEnum, ModuloEnum.MODULO_TRIBUTARIO.getValue());

			// Whitespace-only values pass, since only null and empty are rejected; the not-found
			// exception is converted at once into a 500 RestException carrying the parameter's
			// description and the cause.
			if (Objects.isNull(valor) || StringUtils.isEmpty(valor)) {
				throw new ParametroNaoEncontradoException(parametroGeralEnum.getDescricao());
			}

			return valor;
		} catch (ParametroNaoEncontradoException e) {
			throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}

	private void logDebug(String identifyer, String identifyerValue, String msg) {
		// With identifyer "boleto" and value "42", the line reads " boleto 42: Token encontrado ".
		log.debug(" {} {}: {} ", identifyer, identifyerValue, msg);
	}
}

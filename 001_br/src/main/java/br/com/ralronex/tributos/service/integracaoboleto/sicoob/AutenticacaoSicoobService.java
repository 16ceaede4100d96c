/*
 * Requests an OAuth access token from the bank by posting a client_credentials form over a
 * RestTemplate built with the caller's certificate, and returns only the access_token text. Each
 * call performs a new request and nothing is stored. The URL and client ID come from getParametro,
 * and error bodies carried in a RestException message are parsed by converteErroResposta so that
 * their message field can replace the exception text.
 */
package br.com.ralronex.tributos.service.integracaoboleto.sicoob;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.impl.exception.ParametroNaoEncontradoException;
import br.com.ralronex.tributos.util.RestTemplateUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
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
public class AutenticacaoSicoobService {
	private final ParametroGeralService parametroGeralService;
	private final ObjectMapper mapper;

	public String getAccessToken(byte[] certificado, String senhaCertificado) {
		String oauthUrl = getParametro(ParametroGeralEnum.BOLETO_SICOOB_OAUTH_URL);
		String clientId = getParametro(ParametroGeralEnum.BOLETO_SICOOB_OAUTH_CLIENTID);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

		MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
		body.add("grant_type", "client_credentials");
		body.add("client_id", clientId);
		// The requested scopes are fixed; in the form, only client_id identifies the client,
		// alongside the certificate given to the RestTemplate.
		body.add("scope", "cobv.write pix.read webhook.read webhook.write");

		HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(body, headers);

		try {
			JsonNode response = RestTemplateUtils.getRestTemplateComCertificado(certificado, senhaCertificado)
					.exchange(oauthUrl, HttpMethod.POST, httpEntity, JsonNode.class)
					.getBody();

			if (Objects.isNull(response) || !response.has("access_token")) {
				throw new RestException(HttpStatus.BAD_REQUEST, "Não foi possível buscar o token.");
			}

			return response.get("access_token").asText();
		} catch (RestException e) {
			JsonNode jsonNode;
			try {
				jsonNode = converteErroResposta(e.getMessage());
			} catch (RuntimeException parseEx) {
				throw e;
			}

			if (jsonNode.has("message")) {
				throw new RestException(e.getStatus(), jsonNode.get("message").asText(), e);

			} else {
				throw e;
			}
		} catch (Exception ex) {
			throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage(), ex);
		}
	}

	private String getParametro(ParametroGeralEnum parametroGeralEnum) {
		try {
			String valor = this.parametroGeralService.getParamValueAsString(parametroGeralEnum, ModuloEnum.MODULO_TRIBUTARIO.getValue());

			// Null or empty values become a 500 RestException whose message is the parameter's
			// description.
			if (Objects.isNull(valor) || StringUtils.isEmpty(valor)) {
				throw new ParametroNaoEncontradoException(parametroGeralEnum.getDescricao());
			}

			return valor;
		} catch (ParametroNaoEncontradoException e) {
			throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * On unparseable input it logs the raw text and raises an unchecked exception, which
	 * getAccessToken treats as "not JSON".
	 */
	private JsonNode converteErroResposta(String json) {
		try {
			return mapper.readValue(json, JsonNode.class);
		} catch (JsonProcessingException e) {
			log.error("Erro ao ler o json do retorno com erro. " + json, e);
			throw new RuntimeException("Erro ao ler o json do retorno com erro. " + json);
		}
	}
}

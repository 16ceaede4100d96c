/*
 * Posts the configured credentials as a map to the AISE login endpoint under the base URL from
 * TributosProperties. It returns the answer only when it carries a token and otherwise fails with
 * UNAUTHORIZED. getHttpAuthorizationHeaders wraps that token into the Bearer headers the other
 * AISE services send.
 */
package br.com.ralronex.tributos.service.ws.rest;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.config.HttpEntityFactory;
import br.com.ralronex.tributos.config.TributosProperties;
import br.com.ralronex.tributos.service.ws.AiseLoginService;
import br.com.ralronex.tributos.ws.domain.LoginRespostaRest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Logs the application in on the AISE REST services with its own user (settings
 * tributos.aise.usuario and tributos.aise.senha). Every call logs in again, so each request carries
 * a newly issued token.
 */
@Service
public class AiseLoginServiceRest implements AiseLoginService {

	private static final String URL_LOGIN = "/datasnap/rest/tlogin/login";

	private final RestTemplate restTemplate;
	private final TributosProperties tributosProperties;
	private final String usuario;
	private final String senha;

	/**
	 * The user falls back to tributos when tributos.aise.usuario is unset.
	 */
	public AiseLoginServiceRest(RestTemplate restTemplate, TributosProperties tributosProperties,
								@Value("${tributos.aise.usuario:tributos}") String usuario,
								@Value("${tributos.aise.senha:}") String senha) {
		this.restTemplate = restTemplate;
		this.tributosProperties = tributosProperties;
		this.usuario = usuario;
		this.senha = senha;
	}

	@Override
	public LoginRespostaRest login() {
		// LinkedHashMap keeps the insertion order, usuario then senha, when the map is iterated to
		// build the body.
		Map<String, String> credenciais = new LinkedHashMap<>();
		credenciais.put("usuario", usuario);
		credenciais.put("senha", senha);
		// The empty HttpHeaders carry no Authorization header, since this call is what obtains the
		// token.
		LoginRespostaRest resposta = restTemplate.exchange(
				tributosProperties.getAise().getWsBaseUrl() + URL_LOGIN,
				HttpMethod.POST,
				HttpEntityFactory.createHttpEntity(credenciais, new HttpHeaders()),
				LoginRespostaRest.class).getBody();
		// An empty body and a body without idToken both count as a failed login, so a returned
		// answer always has a non-null token.
		if (Objects.isNull(resposta) || Objects.isNull(resposta.getIdToken())) {
			throw new RestException(HttpStatus.UNAUTHORIZED, "Não foi possível autenticar nos serviços do AISE.");
		}
		return resposta;
	}

	/**
	 * JSON content type and the Bearer token of a new login.
	 */
	public HttpHeaders getHttpAuthorizationHeaders() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// login() throws before this line when no token comes back, so the header never reads
		// "Bearer null".
		headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + login().getIdToken());
		return headers;
	}
}

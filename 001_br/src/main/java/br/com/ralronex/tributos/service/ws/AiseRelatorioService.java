package br.com.ralronex.tributos.service.ws;

import br.com.ralronex.tributos.config.HttpEntityFactory;
import br.com.ralronex.tributos.config.TributosProperties;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.service.ws.rest.AiseLoginServiceRest;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Prints an AISE report: the request (report, module, filter, parameters, subreports) is posted
 * to the AISE report service, which answers with the PDF.
 */
@Service
public class AiseRelatorioService {

	private static final String URL_IMPRIMIR_RELATORIO = "/datasnap/rest/trelatorios/imprimirrelatorio";

	private final RestTemplate restTemplate;
	private final AiseLoginServiceRest aiseLoginServiceRest;
	private final TributosProperties tributosProperties;

	public AiseRelatorioService(RestTemplate restTemplate, AiseLoginServiceRest aiseLoginServiceRest,
								TributosProperties tributosProperties) {
		this.restTemplate = restTemplate;
		this.aiseLoginServiceRest = aiseLoginServiceRest;
		this.tributosProperties = tributosProperties;
	}

	/**
	 * The PDF of the report; null when the AISE answers without a body.
	 */
	public byte[] imprimirRelatorioGenerico(ImprimirRelatorioDTO imprimirRelatorioDTO) {
		return restTemplate.exchange(
				tributosProperties.getAise().getWsBaseUrl() + URL_IMPRIMIR_RELATORIO,
				HttpMethod.POST,
				HttpEntityFactory.createHttpEntity(imprimirRelatorioDTO, aiseLoginServiceRest.getHttpAuthorizationHeaders()),
				byte[].class).getBody();
	}
}

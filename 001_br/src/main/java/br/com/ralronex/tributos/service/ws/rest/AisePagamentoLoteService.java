/*
 * Posts an AiseImportacaoArquivoRetornoPagamentoDTO to the AISE import endpoint under the
 * configured base URL and returns the deserialised result body. Each call first logs in through
 * AiseLoginServiceRest to obtain the Bearer headers, so one import costs two HTTP requests.
 */
package br.com.ralronex.tributos.service.ws.rest;

import br.com.ralronex.tributos.config.HttpEntityFactory;
import br.com.ralronex.tributos.config.TributosProperties;
import br.com.ralronex.tributos.dto.pagamento.AiseImportacaoArquivoRetornoPagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.AiseImportacaoArquivoRetornoPagamentoResultDTO;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Import of bank return files by the AISE, which reads the payments of the file and generates the
 * payment lots.
 */
@Service
public class AisePagamentoLoteService {

	/**
	 * Relative path, appended to the AISE base URL from TributosProperties.
	 */
	private static final String URL_IMPORTAR_ARQUIVO_RETORNO = "/datasnap/rest/tpagamentolote/importararquivoretorno";

	private final RestTemplate restTemplate;
	private final AiseLoginServiceRest aiseLoginServiceRest;
	private final TributosProperties tributosProperties;

	public AisePagamentoLoteService(RestTemplate restTemplate, AiseLoginServiceRest aiseLoginServiceRest,
									TributosProperties tributosProperties) {
		this.restTemplate = restTemplate;
		this.aiseLoginServiceRest = aiseLoginServiceRest;
		this.tributosProperties = tributosProperties;
	}

	/**
	 * Returns null when the AISE answers without a body, and a failed login surfaces as the
	 * RestException from AiseLoginServiceRest before the import is posted.
	 */
	public AiseImportacaoArquivoRetornoPagamentoResultDTO aiseImportarArquivoRetorno(AiseImportacaoArquivoRetornoPagamentoDTO request) {
		return restTemplate.exchange(
				tributosProperties.getAise().getWsBaseUrl() + URL_IMPORTAR_ARQUIVO_RETORNO,
				HttpMethod.POST,
				HttpEntityFactory.createHttpEntity(request, aiseLoginServiceRest.getHttpAuthorizationHeaders()),
				AiseImportacaoArquivoRetornoPagamentoResultDTO.class).getBody();
	}
}

/*
 * Both calls go through the shared RestTemplate to paths under the AISE base URL from
 * TributosProperties. Each request carries the authorization headers that AiseLoginServiceRest
 * supplies, and the JSON reply is mapped to the DTO types.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.config.HttpEntityFactory;
import br.com.ralronex.tributos.config.TributosProperties;
import br.com.ralronex.tributos.dto.GerarDebitoRequestDTO;
import br.com.ralronex.tributos.dto.GerarDebitoResponseDTO;
import br.com.ralronex.tributos.dto.parcelamento.AiseDebitoParcelamentoDTO;
import br.com.ralronex.tributos.service.ws.rest.AiseLoginServiceRest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Débitos pelos serviços REST (datasnap) do AISE: a geração de um débito e os débitos de um
 * parcelamento.
 */
@Service
public class AiseDebitoService {

    private final RestTemplate restTemplate;
    private final AiseLoginServiceRest aiseLoginServiceRest;
    private final TributosProperties tributosProperties;

    public AiseDebitoService(RestTemplate restTemplate, AiseLoginServiceRest aiseLoginServiceRest,
                             TributosProperties tributosProperties) {
        this.restTemplate = restTemplate;
        this.aiseLoginServiceRest = aiseLoginServiceRest;
        this.tributosProperties = tributosProperties;
    }

    /**
     * O AISE gera o débito com os dados informados e devolve a sua chave.
     */
    public GerarDebitoResponseDTO geraDebito(GerarDebitoRequestDTO gerarDebitoRequestDTO) {
        // The request DTO is sent as the POST body; the response body is returned as is, so an
        // empty reply gives null.
        return restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tdebito/gerar",
                HttpMethod.POST,
                HttpEntityFactory.createHttpEntity(gerarDebitoRequestDTO, aiseLoginServiceRest.getHttpAuthorizationHeaders()),
                GerarDebitoResponseDTO.class).getBody();
    }

    /**
     * Os débitos do parcelamento, com as parcelas-receita de cada um.
     */
    public List<AiseDebitoParcelamentoDTO> getDebitosParcelamento(Long idParcelamento) {
        // {idParcelamento} is a URI template variable, filled from the last argument. The
        // ParameterizedTypeReference keeps the element type so the JSON array maps to
        // AiseDebitoParcelamentoDTO objects.
        List<AiseDebitoParcelamentoDTO> debitos = restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tparcelamentos/DebitosParcelamento/{idParcelamento}",
                HttpMethod.GET,
                new HttpEntity<>(aiseLoginServiceRest.getHttpAuthorizationHeaders()),
                new ParameterizedTypeReference<List<AiseDebitoParcelamentoDTO>>() {
                },
                idParcelamento).getBody();
        // An empty body becomes an empty ArrayList, so callers never receive null.
        return Optional.ofNullable(debitos).orElseGet(ArrayList::new);
    }
}

/*
 * Client for the AISE installment-reversal web service: each operation fetches fresh authorization
 * headers from AiseLoginServiceRest and POSTs to a datasnap endpoint under the configured AISE
 * base URL. Simulation merges the returned installment data with the installment's debits from
 * AiseDebitoService. Execution returns the service's response, the batch variant repeats execution
 * per request, and undo sends only the reversal id.
 */
package br.com.ralronex.tributos.service.ws.rest;

import br.com.ralronex.tributos.config.HttpEntityFactory;
import br.com.ralronex.tributos.config.TributosProperties;
import br.com.ralronex.tributos.dto.parcelamento.AiseEstornoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.AiseParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimulacaoEstornoParcelamentoDTO;
import br.com.ralronex.tributos.service.AiseDebitoService;
import br.com.ralronex.tributos.service.ws.AiseEstornoParcelamentoService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class AiseEstornoParcelamentoServiceRest implements AiseEstornoParcelamentoService {

    private final RestTemplate restTemplate;
    private final AiseLoginServiceRest aiseLoginServiceRest;
    private final TributosProperties tributosProperties;
    private final AiseDebitoService debitoService;

    public AiseEstornoParcelamentoServiceRest(RestTemplate restTemplate, AiseLoginServiceRest aiseLoginServiceRest, TributosProperties tributosProperties, AiseDebitoService debitoService) {
        this.restTemplate = restTemplate;
        this.aiseLoginServiceRest = aiseLoginServiceRest;
        this.tributosProperties = tributosProperties;
        this.debitoService = debitoService;
    }

    @Override
    public SimulacaoEstornoParcelamentoDTO simularEstornoParcelamento(AiseEstornoParcelamentoDTO request) {
        // Headers are requested on every call, so each request carries whatever authorization the
        // login service currently provides.
        HttpHeaders headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();

        AiseParcelamentoDTO parcelamentoDTO = this.restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tEstornoParcelamento/simular",
                HttpMethod.POST,
                HttpEntityFactory.createHttpEntity(request, headers),
                AiseParcelamentoDTO.class).getBody();

        // The simulation result combines the remote response with the debits looked up locally by
        // the installment id from the request.
        return SimulacaoEstornoParcelamentoDTO.from(parcelamentoDTO,
                                                    debitoService.getDebitosParcelamento(request.getIdParcelamento()));
    }

    @Override
    public AiseEstornoParcelamentoDTO estornarParcelamento(AiseEstornoParcelamentoDTO request) {
        HttpHeaders headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();

        // The response body is returned as sent back by the service, deserialized into
        // AiseEstornoParcelamentoDTO.
        return this.restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tEstornoParcelamento/executar",
                HttpMethod.POST,
                HttpEntityFactory.createHttpEntity(request, headers),
                AiseEstornoParcelamentoDTO.class).getBody();
    }

    @Override
    public List<AiseEstornoParcelamentoDTO> estornarParcelamentoEmLote(List<AiseEstornoParcelamentoDTO> requests) {
        // Requests are executed one after another; an exception from one call stops the batch,
        // while reversals already executed stay done on the remote side.
        return requests.stream()
                .map(this::estornarParcelamento)
                .collect(Collectors.toList());
    }

    @Override
    public void desfazerEstornoParcelamento(Long idEstornoParcelamento) {
        HttpHeaders headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();

        // The undo request carries only the reversal id; every other field is left at its default.
        AiseEstornoParcelamentoDTO request = new AiseEstornoParcelamentoDTO();
        request.setIdEstornoParcelamento(idEstornoParcelamento);

        // The response body is read but discarded, so success is signalled only by the absence of
        // an exception.
        this.restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tEstornoParcelamento/desfazer",
                HttpMethod.POST,
                HttpEntityFactory.createHttpEntity(request, headers),
                AiseEstornoParcelamentoDTO.class).getBody();
    }
}

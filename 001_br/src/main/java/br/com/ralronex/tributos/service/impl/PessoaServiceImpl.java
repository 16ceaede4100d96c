/*
 * Reads and changes people. Lookups and the RG update use the local repository, while creating a
 * person and changing an address are POSTs to an external web service. The service's base URL
 * comes from TributosProperties, and each remote call first logs in through AiseLoginServiceRest
 * to get a bearer token. incluirPessoa then reloads the created person locally by the id in the
 * response. alterarEnderecoPessoa requires the person to exist locally before it calls out.
 */
package br.com.ralronex.tributos.service.impl;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.config.TributosProperties;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.dto.PessoaDTO;
import br.com.ralronex.tributos.repository.PessoaRepository;
import br.com.ralronex.tributos.service.PessoaService;
import br.com.ralronex.tributos.service.exception.PessoaNotFoundException;
import br.com.ralronex.tributos.service.ws.rest.AiseLoginServiceRest;
import br.com.ralronex.tributos.ws.domain.LoginRespostaRest;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.AlterarEnderecoPessoaRequestDTO;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.IncluirPessoaRequestDTO;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.IncluirPessoaResponseDTO;

import java.util.Objects;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class PessoaServiceImpl extends CrudService<Pessoa, Long> implements PessoaService {

    private final PessoaRepository pessoaRepository;
    private final AiseLoginServiceRest aiseLoginServiceRest;
    private final RestTemplate restTemplate;
    private final TributosProperties tributosProperties;

    public PessoaServiceImpl(PessoaRepository pessoaRepository, AiseLoginServiceRest aiseLoginServiceRest, RestTemplate restTemplate, TributosProperties tributosProperties) {
        this.pessoaRepository = pessoaRepository;
        this.aiseLoginServiceRest = aiseLoginServiceRest;
        this.restTemplate = restTemplate;
        this.tributosProperties = tributosProperties;
    }

    @Override
    public Pessoa findByCnpjCpf(String cnpjCpf) {
        // Considers only rows not marked inactive, takes the first when several match and returns
        // null when none do, so callers must null-check.
        return pessoaRepository.findByCnpjCpfAndInativo(cnpjCpf, false).stream().findFirst().orElse(null);
    }

    @Override
    public Pessoa incluirPessoa(IncluirPessoaRequestDTO incluirPessoaRequestDTO) {
        // A fresh login runs on every call; the token is not cached in this class.
        LoginRespostaRest loginResposta = aiseLoginServiceRest.login();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + loginResposta.getIdToken());

        // Upper-casing happens after the headers are built but before the body is wrapped, so the
        // converted request is what gets sent.
        incluirPessoaRequestDTO.convertToUpperCase();

        HttpEntity<IncluirPessoaRequestDTO> entity = new HttpEntity<>(incluirPessoaRequestDTO, headers);
        ResponseEntity<IncluirPessoaResponseDTO> response =
                restTemplate.exchange(
                        urlIncluirPessoa(),
                        HttpMethod.POST,
                        entity,
                        IncluirPessoaResponseDTO.class
                );

        // Uses the person id from the response body to load the local row.
        return pessoaRepository.findOne(response.getBody().getPessoa());
    }

    @Override
    public void alterarRgPessoa(Pessoa pessoa, PessoaDTO pessoaDTO) {
        // Writes only when the incoming RG is non-null, non-empty and differs from the stored one.
        // An identical RG causes no save, even if issuer, state or issue date differ. When it does
        // write, those three fields are overwritten from the DTO as they are, nulls included.
        if (Objects.nonNull(pessoaDTO.getRg()) && !pessoaDTO.getRg().isEmpty() && !pessoaDTO.getRg().equals(pessoa.getRg())) {
            pessoa.setRg(pessoaDTO.getRg());
            pessoa.setOrgaoEmissor(pessoaDTO.getRgOrgaoEmissor());
            pessoa.setEstadoEmissor(pessoaDTO.getRgUf());
            pessoa.setDataEmissao(pessoaDTO.getRgDataEmissao());
            pessoaRepository.save(pessoa);
        }
    }

    @Override
    public void alterarEnderecoPessoa(PessoaDTO pessoaDTO) {
        // An unknown or inactive CNPJ/CPF raises PessoaNotFoundException before any login or
        // remote call.
        Pessoa pessoa = findByCnpjCpf(pessoaDTO.getCnpjCpf());
        if (Objects.isNull(pessoa)) {
            throw new PessoaNotFoundException(pessoaDTO.getCnpjCpf());
        }
        // The request carries the local person id together with the DTO's address data and origin
        // label.
        AlterarEnderecoPessoaRequestDTO alterarEnderecoPessoaRequestDTO = AlterarEnderecoPessoaRequestDTO.from(
                pessoa.getId(), pessoaDTO);
        alterarEnderecoPessoaRequestDTO.setActiveFormOrigem(pessoaDTO.getActiveFormOrigem());

        LoginRespostaRest loginResposta = aiseLoginServiceRest.login();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + loginResposta.getIdToken());

        alterarEnderecoPessoaRequestDTO.convertToUpperCase();

        HttpEntity<AlterarEnderecoPessoaRequestDTO> entity = new HttpEntity<>(alterarEnderecoPessoaRequestDTO, headers);
        // The response body is discarded via Void.class; only errors raised by RestTemplate reach
        // the caller.
        restTemplate.exchange(
                urlAlterarEnderecoPessoa(),
                HttpMethod.POST,
                entity,
                Void.class
        );
    }

    private String urlIncluirPessoa() {
        // The fixed path is appended to the configured base URL as it stands, so a base ending in
        // "/" produces a double slash.
        return tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tpessoa/gerar";
    }

    private String urlAlterarEnderecoPessoa() {
        return tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tpessoa/alterarendereco";
    }
}

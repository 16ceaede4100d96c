/*
 * Wraps the Feign client of the único person service with three operations: saving a person,
 * finding an active person by CNPJ/CPF, and activating a person as a contributor. Each call first
 * gets a fresh token from the authentication client and passes it to the Feign call, so no token
 * is cached here. Any FeignException is logged and rethrown as UnicoClientException. A non-OK or
 * empty response becomes an empty Optional or null rather than an exception.
 */
package br.com.ralronex.tributos.service.unico;

import br.com.ralronex.core.utils.EloPage;
import br.com.ralronex.tributos.security.AuthenticationClientUnico;
import br.com.ralronex.unico.client.PessoaFeignClient;
import br.com.ralronex.unico.client.dto.PessoaDTO;
import br.com.ralronex.unico.exception.UnicoClientException;

import feign.FeignException;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class PessoaClientUnico {

  private static final Logger LOGGER = LoggerFactory.getLogger(PessoaClientUnico.class);
  private static final String MSGAUTENTICADOSUCESSO = "Autenticado no único com sucesso";

  private final PessoaFeignClient pessoaFeignClient;
  private final AuthenticationClientUnico authClient;

  public PessoaClientUnico(PessoaFeignClient pessoaFeignClient, AuthenticationClientUnico authenticationClient) {
    this.pessoaFeignClient = pessoaFeignClient;
    this.authClient = authenticationClient;
  }

  public PessoaDTO savePessoa(PessoaDTO pessoaDTO) {
    try {
      var token = authClient.authenticateAndReturnToken();
      LOGGER.debug(MSGAUTENTICADOSUCESSO);
      return pessoaFeignClient.savePessoa(token, pessoaDTO);
    } catch (FeignException ex) {
      // Logs the error response body via contentUTF8, then the submitted DTO, before wrapping, so
      // callers see only UnicoClientException.
      LOGGER.error("Erro inesperado ao salvar a pessoa no único. [{}]\nResponse: {}", ex.getMessage(), ex.contentUTF8(), ex);
      LOGGER.error("PessoaDTO. [{}]", pessoaDTO);
      throw new UnicoClientException("Não foi possível inserir a nova pessoa no único", ex);
    }
  }

  public Optional<PessoaDTO> getPessoaByCnpjCpfAndAtivo(String cnpjCpf) {
    try {
      var token = authClient.authenticateAndReturnToken();
      LOGGER.debug(MSGAUTENTICADOSUCESSO);
      // Filtro RSQL: pessoa ativa com o CNPJ/CPF informado
      var search = String.format("cnpjCpf==%s and inativo==false", quoteRsql(cnpjCpf));
      ResponseEntity<EloPage<PessoaDTO>> responsePessoas = pessoaFeignClient.findPessoaByRSQL(token, search);
      // Requires status OK, a body and at least one element. When several active persons match,
      // only the first entry of the page is returned.
      if (responsePessoas.getStatusCode().equals(HttpStatus.OK) && responsePessoas.hasBody()
        && responsePessoas.getBody().hasContent()) {
        return Optional.of(responsePessoas.getBody().getContent().get(0));
      }
      return Optional.empty();
    } catch (FeignException ex) {
      LOGGER.error("Erro inesperado ao carregar a pessoa no único. [{}]", ex.getMessage(), ex);
      throw new UnicoClientException("Não foi possível carregar a pessoa do único", ex);
    }
  }

  public PessoaDTO ativaContribuinte(Long idPessoa) {
    try {
      var token = authClient.authenticateAndReturnToken();
      LOGGER.debug(MSGAUTENTICADOSUCESSO);
      var pessoaDTOResponseEntity = pessoaFeignClient.ativaContribuinte(idPessoa, token);

      // Any status other than OK, or a missing body, returns null instead of throwing, so callers
      // must check for null.
      if (!pessoaDTOResponseEntity.getStatusCode().equals(HttpStatus.OK)
        || !Objects.nonNull(pessoaDTOResponseEntity.getBody())) {
        return null;
      }
      return pessoaDTOResponseEntity.getBody();
    } catch (FeignException ex) {
      LOGGER.error("Erro inesperado ao ativar pessoa como contribuinte. [{}]", ex.getMessage(), ex);
      throw new UnicoClientException("Não foi possível ativar a pessoa no módulo aise tributos", ex);
    }
  }

  // Envolve o valor em aspas e escapa caracteres especiais para uso seguro em filtro RSQL
  private static String quoteRsql(String value) {
    // String.valueOf turns a null argument into the text null, which is then quoted like any other
    // value.
    var text = String.valueOf(value);
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again. For example, a"b\c becomes "a\"b\\c" including the surrounding quotes.
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}

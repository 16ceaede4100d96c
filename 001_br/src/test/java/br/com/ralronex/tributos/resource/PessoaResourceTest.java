/*
 * Exercises the person endpoints through a real HTTP server on a random port, with a bearer token
 * for user maria carrying usuario_aise 1234. The first test creates persons by POST, reads them
 * back by CPF/CNPJ, and checks the principal-address lookup and the filter on inactive persons.
 * The second test saves a person with an address through the repository, changes the person by
 * PUT, and then reads the address back. The login server is started once before all tests, and
 * each test builds its headers through autenticado. Each CPF comes from cpfNovo, so rows left by
 * earlier runs are unlikely to clash with new ones.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.repository.PessoaRepository;

import java.net.BindException;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import stubs.signin.TokenIssuer;

/**
 * The person register over HTTP, with the cloud PessoaService (PessoaServiceUnico) of the default profile.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PessoaResourceTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private PessoaRepository pessoaRepository;

    @BeforeAll
    static void servidorDeLogin() throws Exception {
        try {
            // serve throws BindException when its port is already bound, so swallowing it lets any
            // number of test classes call this in any order.
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in already answers on that port
        }
    }

    private HttpHeaders autenticado() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // Each call issues a fresh token for maria with the claim usuario_aise = 1234.
        headers.setBearerAuth(TokenIssuer.issue("maria", Map.of("usuario_aise", "1234")));
        return headers;
    }

    private static String cpfNovo() {
        // Keeps the last eleven digits of nanoTime, zero-padded: 123456789012345 gives
        // 56789012345, and 42 gives 00000000042. The digits are not checked against CPF rules.
        return String.format("%011d", System.nanoTime() % 100_000_000_000L);
    }

    @Test
    void criaEBuscaPorCnpjCpfSoAtivas() throws Exception {
        HttpHeaders headers = autenticado();
        String cpf = cpfNovo();
        // The create answers 200 rather than 201; the id it returns must match the id of the
        // lookup below.
        ResponseEntity<Map> criada = rest.exchange("/api/pessoa", HttpMethod.POST,
                new HttpEntity<>(Map.of("nome", "ANA TESTE", "cnpjCpf", cpf, "inativo", false), headers), Map.class);
        assertThat(criada.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(criada.getBody().get("id")).isNotNull();

        // The lookup takes the CPF as a query parameter and answers with one person object, not a
        // list.
        ResponseEntity<Map> achada = rest.exchange("/api/pessoa?cnpjCpf=" + cpf, HttpMethod.GET, new HttpEntity<>(headers), Map.class);
        assertThat(achada.getBody()).containsEntry("id", criada.getBody().get("id")).containsEntry("nome", "ANA TESTE");

        // no principal address: 404
        assertThat(rest.exchange("/api/pessoa/endereco?cnpjCpf=" + cpf, HttpMethod.GET, new HttpEntity<>(headers), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        // an inactive person is not found by CPF/CNPJ
        String cpfInativo = cpfNovo();
        rest.exchange("/api/pessoa", HttpMethod.POST,
                new HttpEntity<>(Map.of("nome", "BIA TESTE", "cnpjCpf", cpfInativo, "inativo", true), headers), Map.class);
        // For the inactive person the GET still answers 200, but with an empty body, so the search
        // yields nothing instead of a 404.
        ResponseEntity<String> inativa = rest.exchange("/api/pessoa?cnpjCpf=" + cpfInativo, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(inativa.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(inativa.getBody()).isNull();
    }

    @Test
    void alteracaoMantemOsEnderecos() throws Exception {
        // the addresses are hidden from JSON: a PUT of the person keeps the stored ones
        Pessoa pessoa = new Pessoa();
        pessoa.setNome("EVA TESTE");
        pessoa.setCnpjCpf(cpfNovo());
        pessoa.setInativo(false);
        EnderecoPessoa endereco = new EnderecoPessoa();
        endereco.setCodigo(1L);
        endereco.setNumero("77");
        // The address goes into the collection and is also set as the principal one, so the
        // principal-address GET below has a row to return.
        pessoa.getEnderecos().add(endereco);
        pessoa.setEnderecoPrincipal(endereco);
        // save returns the stored entity; its generated id is used for the PUT path and body.
        pessoa = pessoaRepository.save(pessoa);

        HttpHeaders headers = autenticado();
        // The body holds only the person's own fields; sequenciaEndereco 1 equals the codigo given
        // to the address above.
        Map<String, Object> corpo = Map.of("id", pessoa.getId(), "nome", "EVA ALTERADA", "cnpjCpf", pessoa.getCnpjCpf(),
                "inativo", false, "sequenciaEndereco", 1);
        ResponseEntity<Map> alterada = rest.exchange("/api/pessoa/" + pessoa.getId(), HttpMethod.PUT, new HttpEntity<>(corpo, headers), Map.class);
        assertThat(alterada.getBody()).containsEntry("nome", "EVA ALTERADA");

        ResponseEntity<Map> principal = rest.exchange("/api/pessoa/endereco?cnpjCpf=" + pessoa.getCnpjCpf(), HttpMethod.GET,
                new HttpEntity<>(headers), Map.class);
        assertThat(principal.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Number 77 shows that the stored address outlived the PUT.
        assertThat(principal.getBody()).containsEntry("numero", "77");
    }
}

/*
 * Exercises one CRUD endpoint over real HTTP on a random port, first without credentials and then
 * with a bearer token from TokenIssuer. The token server is started once for the class and a port
 * already in use is tolerated. The main test carries one record through create, search, update and
 * delete. Each later URL uses the id returned by the create.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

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
 * A CRUD resource over HTTP, through the Keycloak adapter with a token of the sign-in stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CrudResourceTest {

    private static final String PATH = "/api/debito-automatico-opcao";

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void servidorDeLogin() throws Exception {
        // Only a BindException is swallowed; any other failure to start aborts the whole class.
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in of the start steps already answers on that port
        }
    }

    private HttpHeaders autenticado() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // The token carries the extra claim usuario_aise alongside the subject name.
        headers.setBearerAuth(TokenIssuer.issue("maria", Map.of("usuario_aise", "1234")));
        return headers;
    }

    @Test
    void semTokenRecusa() {
        // The request carries no Authorization header, so it must be turned away before it reaches
        // the resource.
        assertThat(rest.getForEntity(PATH, String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void criaBuscaAlteraEExclui() throws Exception {
        HttpHeaders headers = autenticado();
        Map<String, Object> opcao = Map.of("identificacao", "CONTA-77", "agencia", "0001");
        ResponseEntity<Map> criada = rest.exchange(PATH, HttpMethod.POST, new HttpEntity<>(opcao, headers), Map.class);
        assertThat(criada.getStatusCode().is2xxSuccessful()).isTrue();
        Object id = criada.getBody().get("id");
        assertThat(id).isNotNull();

        // The search parameter filters by identificacao, and the body is only checked to contain
        // that text.
        ResponseEntity<String> lista = rest.exchange(PATH + "?search=identificacao==CONTA-77", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(lista.getBody()).contains("CONTA-77");

        // PUT sends the id both in the path and in the body, and changes only identificacao.
        ResponseEntity<Map> alterada = rest.exchange(PATH + "/" + id, HttpMethod.PUT,
                new HttpEntity<>(Map.of("id", id, "identificacao", "CONTA-78", "agencia", "0001"), headers), Map.class);
        assertThat(alterada.getBody().get("identificacao")).isEqualTo("CONTA-78");

        // The DELETE response is not checked; the GET returning 404 afterwards is what proves the
        // removal.
        rest.exchange(PATH + "/" + id, HttpMethod.DELETE, new HttpEntity<>(headers), String.class);
        assertThat(rest.exchange(PATH + "/" + id, HttpMethod.GET, new HttpEntity<>(headers), String.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }
}

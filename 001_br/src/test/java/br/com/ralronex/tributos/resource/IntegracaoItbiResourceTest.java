/*
 * Seeds one rural cadastro and asks the ITBI integration package for it with the rural option
 * switched on. The cadastro key is taken from the clock, so each rerun adds a new one, and the
 * rural row hangs off it through tribcadastrogeral_idkey. The response is read as a map of lists
 * of maps. It must hold both the urban and the rural lists, with some rural entry matching the
 * seeded cadastro.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.Chamadas;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/** The ITBI package with rural cadastros: a rural property answers with its name. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IntegracaoItbiResourceTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void pacoteComCadastrosRuraisTrazONomeDaPropriedade() throws Exception {
        // With milliseconds ending in 4321, idkey is 9504321; the value always stays below
        // 9600000, well inside int range.
        long idkey = 9_500_000L + System.currentTimeMillis() % 100_000L;
        // The cadastro is type 3, with the same number for its key and for cadastrogeral.
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, exclusaologica) values (?, 3, ?, 'N')", idkey, idkey);
        jdbc.update("insert into tribcadastrorural (tribcadastrogeral_idkey, nome, codigoincra) values (?, 'Sítio Boa Vista', 'INCRA-1')", idkey);

        HttpHeaders headers = Chamadas.autenticado("cartorio");
        ResponseEntity<Map<String, List<Map<String, Object>>>> resposta = rest.exchange("/api/integracao/itbi?incluiCadastroRural=true", HttpMethod.GET,
                new HttpEntity<>(headers), new ParameterizedTypeReference<>() { });

        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(resposta.getBody()).containsKeys("cadastroimobiliario", "cadastroRural");
        assertThat(resposta.getBody().get("cadastroRural"))
                .anySatisfy(rural -> assertThat(rural).containsEntry("cadastroGeral", (int) idkey).containsEntry("nomePropriedade", "Sítio Boa Vista"));
    }
}

package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.math.BigDecimal;
import java.net.BindException;
import java.util.List;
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
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.signin.TokenIssuer;

/**
 * A cadastro imobiliário with a built segment and a frontage on a street face, made over HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CadastroImobiliarioResourceTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    static void servidorDeLogin() throws Exception {
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in already answers on that port
        }
    }

    @Test
    void incluiComSegmentoETestada() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(TokenIssuer.issue("maria", Map.of("usuario_aise", "1234")));
        long ref = System.nanoTime() % 1_000_000_000L;
        String quadra = String.valueOf(ref % 1_000_000);
        // the town's reference rows: registration number by lot only, street, block and its street face
        jdbc.update("insert into tribconfiguracaoinscricaocadastral (id, ativoquadricula, ativodistrito, ativosetor, ativoquadra, ativolote,"
                + " tamanholote, descricaolote, ativounidade) values (1, false, false, false, false, true, 7, 'Lote', false)"
                + " on conflict (id) do update set ativoquadricula = false, ativodistrito = false, ativosetor = false, ativoquadra = false,"
                + " ativolote = true, tamanholote = 7, descricaolote = 'Lote', ativounidade = false");
        for (String[] parametro : List.of(new String[] {"CASASDECIMAISIMOBILIARIO", "2"}, new String[] {"VALIDAINSCRICAODUPLICADA", "N"},
                new String[] {"UTILIZATESTADAGENERICA", "N"})) {
            jdbc.update("insert into parametrogeral (idkey, modulo, parametro, valor) select (select coalesce(max(idkey), 0) + 1 from parametrogeral),"
                    + " '05', ?, ? where not exists (select 1 from parametrogeral where modulo = '05' and parametro = ?)", parametro[0], parametro[1], parametro[0]);
        }
        jdbc.update("insert into tribvinculo (vinculo, descricao, tipovinculo, ativo) values (2, 'PRINCIPAL', 2, 'S') on conflict do nothing");
        jdbc.update("insert into cidade (cidade, descricao, uf) values (?, 'CIDADE TESTE', 'PR')", ref);
        jdbc.update("insert into logradouro (idkey, cidade, logradouro, descricao) values (?, ?, ?, 'RUA TESTE')", ref, ref, ref);
        jdbc.update("insert into tribdistrito (distrito, descricao) values ('1', 'SEDE') on conflict do nothing");
        jdbc.update("insert into tribsetor (idkey, distrito, setor) values (?, '1', '1')", ref);
        jdbc.update("insert into tribsetorquadra (idkey, tribsetor_idkey, distrito, setor, quadra) values (?, ?, '1', '1', ?)", ref, ref, quadra);
        jdbc.update("insert into triblogradourotestada (idlogradourotestada, logradouro_idkey, distrito, setor, quadra, facequadra, exclusaologica)"
                + " values (?, ?, '1', '1', ?, 'A', 'N')", ref, ref, quadra);
        jdbc.update("insert into tribtiposegmento (tiposegmento, descricao) values (?, 'RESIDENCIAL')", ref);
        String cpf = String.format("%011d", System.nanoTime() % 100_000_000_000L);
        Object pessoa = rest.exchange("/api/pessoa", HttpMethod.POST,
                new HttpEntity<>(Map.of("nome", "DONO " + ref, "cnpjCpf", cpf, "inativo", false), headers), Map.class).getBody().get("id");

        Map<String, Object> cadastro = Map.of("cadastroGeral", ref, "tipoImovel", "P", "loteLocalizacao", String.valueOf(ref % 10_000_000),
                "logradouro", Map.of("id", ref), "cep", "85800000", "areaLote", 360,
                "proprietarios", List.of(Map.of("pessoa", Map.of("id", pessoa), "principal", true, "vinculo", Map.of("id", 2, "tipoVinculo", 2))),
                "segmentos", List.of(Map.of("sequencia", 1, "tipoSegmento", Map.of("id", ref), "areaConstruida", 120.5)),
                "testadas", List.of(Map.of("idLogradouroTestada", ref, "idSetorQuadra", ref, "principal", true, "numero", "77",
                        "tamanhoTestada", 12)));
        ResponseEntity<Map> salvo = rest.exchange("/api/cadastro-imobiliario", HttpMethod.POST, new HttpEntity<>(cadastro, headers), Map.class);
        assertThat(salvo.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(new BigDecimal(salvo.getBody().get("areaTotalConstruida").toString())).isEqualByComparingTo("120.5");
        assertThat((List<Map<String, Object>>) salvo.getBody().get("testadas"))
                .extracting(t -> t.get("idLogradouroTestada"), t -> t.get("idSetorQuadra"), t -> t.get("numero"))
                .containsExactly(tuple((int) ref, (int) ref, "77"));
    }
}

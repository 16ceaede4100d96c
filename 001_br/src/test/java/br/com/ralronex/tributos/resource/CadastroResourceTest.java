/*
 * Covers cadastros created over HTTP against reference rows inserted through JDBC. Before each
 * test, a key ref (nanoTime modulo 10^9) is drawn and reused as the id for a city, bairro,
 * logradouro, situação, pessoa mobiliário and CNAE, and a company with a 14-digit CNPJ is created
 * through /api/pessoa. cadastro(codigo) builds a mobiliário body that points at those rows, and
 * salva posts it. The tests cover a mobiliário's full life (create, read, situações, update, state
 * at a date, search, portal lookup, delete), paging by the mobile resource, and an imobiliário
 * with a segment and a frontage that is edited and searched again.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import br.com.ralronex.tributos.Chamadas;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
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

/**
 * Cadastros made over HTTP: mobiliários read back by the mappings' and the native SQL's joins on the cadastro's
 * type and code and paged by the mobile resource; an imobiliário with a built segment and a frontage.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CadastroResourceTest {

    private static final String PATH = "/api/cadastro-mobiliario";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;

    private HttpHeaders headers;
    /**
     * ref is always below 10^9, which is under Integer.MAX_VALUE. That is why the assertions can
     * compare JSON numbers against (int) ref.
     */
    private long ref;
    private String cnpj;
    private Map<String, Object> pessoa;

    /** The town's reference rows (parameters, city, district, street, situation, CNAE) and a person made through /api/pessoa. */
    @BeforeEach
    void referenciasEEmpresa() throws Exception {
        headers = Chamadas.autenticado("maria");
        ref = System.nanoTime() % 1_000_000_000L;
        // Inserts the parameter only when it is missing, taking max(idkey)+1 as the key, or 1 on
        // an empty table. Repeated runs therefore don't add duplicates.
        jdbc.update("insert into parametrogeral (idkey, modulo, parametro, valor) select (select coalesce(max(idkey), 0) + 1 from parametrogeral),"
                + " '05', 'CASASDECIMAISIMOBILIARIO', '2' where not exists (select 1 from parametrogeral where modulo = '05' and parametro = 'CASASDECIMAISIMOBILIARIO')");
        jdbc.update("insert into cidade (cidade, descricao, uf) values (?, 'CIDADE TESTE', 'PR')", ref);
        jdbc.update("insert into bairro (idkey, cidade, bairro, descricao) values (?, ?, ?, 'CENTRO')", ref, ref, ref);
        jdbc.update("insert into logradouro (idkey, cidade, logradouro, descricao) values (?, ?, ?, 'RUA TESTE')", ref, ref, ref);
        jdbc.update("insert into tribtiposituacaomobiliario (tiposituacaomobiliario, descricao, encerramento) values (?, 'ATIVO', 'N')", ref);
        jdbc.update("insert into tribsituacaomobiliario (situacaomobiliario, descricao, tiposituacaomobiliario) values (?, 'ATIVA', ?)", ref, ref);
        jdbc.update("insert into tribpessoamobiliario (idpessoamobiliario, descricao) values (?, 'JURIDICA')", ref);
        // The CNAE section 'Z' is shared by every run, so an existing row is left alone instead of
        // failing the insert.
        jdbc.update("insert into cnaesecao (secao, descricao) values ('Z', 'SECAO') on conflict do nothing");
        jdbc.update("insert into cnae (cnae, codigo, descricao, secao) values (?, ?, 'COMERCIO', 'Z')", ref, String.valueOf(ref));
        // The CNPJ is nanoTime modulo 10^14, zero-padded to 14 digits. It is reused both by the
        // portal lookup and by the mobile paging URL.
        cnpj = String.format("%014d", System.nanoTime() % 100_000_000_000_000L);
        String nome = "EMPRESA " + ref;
        ResponseEntity<Map> criada = rest.exchange("/api/pessoa", HttpMethod.POST,
                new HttpEntity<>(Map.of("nome", nome, "cnpjCpf", cnpj, "inativo", false), headers), Map.class);
        pessoa = Map.of("id", criada.getBody().get("id"), "nome", nome, "cnpjCpf", cnpj);
    }

    private Map<String, Object> cadastro(long codigo) {
        // The body is a HashMap because the update test puts "id" and a new "numero" into it.
        // Every reference points at the rows keyed by ref.
        Map<String, Object> corpo = new HashMap<>(Map.of("cadastroGeral", codigo, "pessoa", pessoa, "cidade", Map.of("id", ref),
                "logradouro", Map.of("id", ref), "bairro", Map.of("id", ref), "cep", 85800000, "numero", "10",
                "dataAbertura", "2024-01-02", "pessoaMobiliario", Map.of("id", ref), "situacaoMobiliario", ref));
        // One CNAE, marked principal, is the activity that the native search later joins on.
        corpo.put("cadastroMobiliarioCnaes", List.of(Map.of("cnae", Map.of("id", ref), "principal", true)));
        return corpo;
    }

    private ResponseEntity<Map> salva(long codigo) {
        return rest.exchange(PATH, HttpMethod.POST, new HttpEntity<>(cadastro(codigo), headers), Map.class);
    }

    @Test
    void incluiLeAlteraBuscaEExclui() {
        ResponseEntity<Map> salvo = salva(ref);
        assertThat(salvo.getStatusCode()).isEqualTo(HttpStatus.OK);
        Object id = salvo.getBody().get("id");

        ResponseEntity<Map> lido = rest.exchange(PATH + "/find/" + id, HttpMethod.GET, new HttpEntity<>(headers), Map.class);
        assertThat(lido.getStatusCode()).isEqualTo(HttpStatus.OK);
        // JSON numbers come back as Integer, hence the (int) casts. For example, ref 123456789 is
        // compared as the int 123456789.
        assertThat(lido.getBody()).containsEntry("situacaoMobiliario", (int) ref).containsEntry("cadastroGeral", (int) ref);
        // Right after creation, the cadastro has one situação.
        assertThat(rest.exchange(PATH + "/" + id + "/situacoes", HttpMethod.GET, new HttpEntity<>(headers), List.class).getBody())
                .hasSize(1);

        // The moment is captured before the PUT, so the by-date read at this time should still see
        // numero "10".
        LocalDateTime antes = LocalDateTime.now();
        Map<String, Object> alterado = cadastro(ref);
        alterado.put("id", id);
        alterado.put("numero", "20");
        ResponseEntity<Map> alteracao = rest.exchange(PATH + "/" + id, HttpMethod.PUT, new HttpEntity<>(alterado, headers), Map.class);
        assertThat(alteracao.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(alteracao.getBody()).containsEntry("numero", "20");
        // its state at a date, with the tipo de pessoa mobiliário, a reference row that has no revision
        for (Map.Entry<LocalDateTime, String> data : Map.of(antes, "10", LocalDateTime.now(), "20").entrySet()) {
            ResponseEntity<Map> naData = rest.exchange(PATH + "/" + id + "/por-data?referenceDate=" + data.getKey(), HttpMethod.GET, new HttpEntity<>(headers), Map.class);
            assertThat(naData.getStatusCode()).as(String.valueOf(naData.getBody())).isEqualTo(HttpStatus.OK);
            assertThat(naData.getBody()).containsEntry("numero", data.getValue());
        }
        // Posting a situação makes the list grow from 1 to 2.
        assertThat(rest.exchange(PATH + "/" + id + "/situacoes", HttpMethod.POST,
                new HttpEntity<>(Map.of("situacaoMobiliario", Map.of("id", ref)), headers), List.class).getBody()).hasSize(2);

        // native search: the cadastro's activity (CNAE) and current situation joined on its type and code
        ResponseEntity<Map> busca = rest.exchange(PATH + "/search?nome=EMPRESA " + ref, HttpMethod.GET, new HttpEntity<>(headers), Map.class);
        // The search by the company's name must return only the cadastro whose code is ref.
        assertThat(busca.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat((List<Map<String, Object>>) busca.getBody().get("content"))
                .extracting(c -> c.get("cadastroGeral")).containsExactly((int) ref);

        // The portal lookup by the company's CNPJ must find exactly one cadastro.
        ResponseEntity<List> doPortal = rest.exchange("/api/cadastro-geral/getCadastros?cpf=" + cnpj, HttpMethod.GET, new HttpEntity<>(headers), List.class);
        assertThat(doPortal.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(doPortal.getBody()).hasSize(1);

        // Deleting answers 204, and a later find for the same id answers 400.
        assertThat(rest.exchange(PATH + "/" + id, HttpMethod.DELETE, new HttpEntity<>(headers), Void.class).getStatusCode())
                .isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(rest.exchange(PATH + "/find/" + id, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void paginaDoAplicativoContaTodasAsPropriedades() {
        // Saves codes ref, ref+1 and ref+2, all for the same company.
        for (long codigo = ref; codigo < ref + 3; codigo++) {
            assertThat(salva(codigo).getStatusCode()).isEqualTo(HttpStatus.OK);
        }
        ResponseEntity<Map> pagina = rest.exchange("/api/mobile/propriedades/paginado/" + cnpj + "?size=2", HttpMethod.GET,
                new HttpEntity<>(headers), Map.class);
        assertThat(pagina.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat((List<?>) pagina.getBody().get("content")).hasSize(2);
        // With 3 properties and size=2, the first page holds 2, and totalPages is ceil(3/2) = 2.
        assertThat(pagina.getBody()).containsEntry("totalElements", 3).containsEntry("totalPages", 2);
    }

    @Test
    void imobiliarioComSegmentoETestada() {
        // The quadra code is ref modulo 10^6. For example, ref 123456789 gives "456789", and it is
        // reused in the quadra and frontage rows.
        String quadra = String.valueOf(ref % 1_000_000);
        // registration number by lot only; a block and its street face; a segment type
        jdbc.update("insert into tribconfiguracaoinscricaocadastral (id, ativoquadricula, ativodistrito, ativosetor, ativoquadra, ativolote,"
                + " tamanholote, descricaolote, ativounidade) values (1, false, false, false, false, true, 7, 'Lote', false)"
                + " on conflict (id) do update set ativoquadricula = false, ativodistrito = false, ativosetor = false, ativoquadra = false,"
                + " ativolote = true, tamanholote = 7, descricaolote = 'Lote', ativounidade = false");
        // Vínculo 2 is kept if some earlier run already made it. It is the vínculo id 2 that the
        // owner below sends.
        jdbc.update("insert into tribvinculo (vinculo, descricao, tipovinculo, ativo) values (2, 'PRINCIPAL', 2, 'S') on conflict do nothing");
        jdbc.update("insert into tribdistrito (distrito, descricao) values ('1', 'SEDE') on conflict do nothing");
        // The setor, quadra and frontage all take ref as their key. The frontage points at the
        // logradouro made in setup and at this quadra, on face 'A'.
        jdbc.update("insert into tribsetor (idkey, distrito, setor) values (?, '1', '1')", ref);
        jdbc.update("insert into tribsetorquadra (idkey, tribsetor_idkey, distrito, setor, quadra) values (?, ?, '1', '1', ?)", ref, ref, quadra);
        jdbc.update("insert into triblogradourotestada (idlogradourotestada, logradouro_idkey, distrito, setor, quadra, facequadra, exclusaologica)"
                + " values (?, ?, '1', '1', ?, 'A', 'N')", ref, ref, quadra);
        jdbc.update("insert into tribtiposegmento (tiposegmento, descricao) values (?, 'RESIDENCIAL')", ref);

        // loteLocalizacao is ref modulo 10^7, at most 7 digits, matching tamanholote 7 in the
        // configuration. For example, 123456789 gives "3456789". The testada refers to the
        // frontage and the quadra through their ref keys.
        Map<String, Object> cadastro = Map.of("cadastroGeral", ref, "tipoImovel", "P", "loteLocalizacao", String.valueOf(ref % 10_000_000),
                "logradouro", Map.of("id", ref), "cep", "85800000", "areaLote", 360,
                "proprietarios", List.of(Map.of("pessoa", pessoa, "principal", true, "vinculo", Map.of("id", 2, "tipoVinculo", 2))),
                "segmentos", List.of(Map.of("sequencia", 1, "tipoSegmento", Map.of("id", ref), "areaConstruida", 120.5)),
                "testadas", List.of(Map.of("idLogradouroTestada", ref, "idSetorQuadra", ref, "principal", true, "numero", "77",
                        "tamanhoTestada", 12)));
        ResponseEntity<Map> salvo = rest.exchange("/api/cadastro-imobiliario", HttpMethod.POST, new HttpEntity<>(cadastro, headers), Map.class);
        assertThat(salvo.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        // The total built area equals the one segment's 120.5.
        assertThat(new BigDecimal(salvo.getBody().get("areaTotalConstruida").toString())).isEqualByComparingTo("120.5");
        assertThat((List<Map<String, Object>>) salvo.getBody().get("testadas"))
                .extracting(t -> t.get("idLogradouroTestada"), t -> t.get("idSetorQuadra"), t -> t.get("numero"))
                .containsExactly(tuple((int) ref, (int) ref, "77"));

        // edited with its own GET body, it is still found by its owner's name
        List<Map<String, String>> porNome = List.of(Map.of("name", "pessoa.nome", "value", (String) pessoa.get("nome")));
        String advancedSearch = "/api/cadastro-imobiliario/advanced-search";
        // Before the edit, the advanced search by pessoa.nome must include the new cadastro.
        assertThat(ReferenciasDaCidade.busca(rest, advancedSearch, porNome, headers)).extracting(c -> c.get("idCadastro")).contains(salvo.getBody().get("id"));
        // The edit starts from the body the GET returned, with only areaLote changed from 360 to
        // 400, and sends that same body back in the PUT.
        Map<String, Object> lido = rest.exchange("/api/cadastro-imobiliario/" + salvo.getBody().get("id"), HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
        lido.put("areaLote", 400);
        assertThat(rest.exchange("/api/cadastro-imobiliario/" + lido.get("id"), HttpMethod.PUT, new HttpEntity<>(lido, headers), Map.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        // After the PUT, the same search by owner name must still include the cadastro.
        assertThat(ReferenciasDaCidade.busca(rest, advancedSearch, porNome, headers)).extracting(c -> c.get("idCadastro")).contains(salvo.getBody().get("id"));
    }
}

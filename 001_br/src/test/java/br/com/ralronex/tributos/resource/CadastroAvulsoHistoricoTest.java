/*
 * Exercises standalone (avulso) cadastros over HTTP, with every call sent under headers
 * authenticated as "maria". Before each test, CODIGO_AVULSO_SEQUENCIAL is set to "N" and the
 * principal vínculo is ensured, and the tests then send their own codigo. One test updates a
 * cadastro twice and reads its field history. One posts without a contribuinte and expects a 400.
 * One creates a cadastro for a CPF not yet in PESSOA, together with its address and contact, and
 * checks both over HTTP and in the database. The last saves a cadastro for a fresh person and
 * finds it by surname through two search endpoints. CPFs, codes and surnames are derived from
 * System.nanoTime or palavraNova so that repeated runs don't collide.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import br.com.ralronex.tributos.Chamadas;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.repository.ParametroGeralRepository;
import br.com.ralronex.tributos.repository.PessoaRepository;
import br.com.ralronex.tributos.repository.VinculoRepository;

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
 * A standalone registration changed twice over HTTP; its history (Envers through AuditService) shows the changed field.
 * One made for a person new to PESSOA, through Único; one found by its person's name right after it is saved.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CadastroAvulsoHistoricoTest {

    private static final String PATH = "/api/cadastros-avulso";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private PessoaRepository pessoaRepository;
    @Autowired
    private VinculoRepository vinculoRepository;
    @Autowired
    private ParametroGeralRepository parametroGeralRepository;
    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void codigoInformadoEVinculoPrincipal() {
        // This runs before each test, so every test starts with the parameter at "N" whatever an
        // earlier test left behind.
        ReferenciasDaCidade.parametro(parametroGeralRepository, ParametroGeralEnum.CODIGO_AVULSO_SEQUENCIAL, "N");
        ReferenciasDaCidade.vinculoPrincipal(vinculoRepository);
    }

    private HttpHeaders autenticado() throws Exception {
        return Chamadas.autenticado("maria");
    }

    @Test
    void duasAlteracoesAparecemNoHistorico() throws Exception {
        HttpHeaders headers = autenticado();
        Pessoa pessoa = new Pessoa();
        pessoa.setNome("DORA TESTE");
        // The CPF is nanoTime modulo 10^11, zero-padded to 11 digits. For example, 123456789012345
        // gives "56789012345", and 42 would give "00000000042".
        pessoa.setCnpjCpf(String.format("%011d", System.nanoTime() % 100_000_000_000L));
        pessoa = pessoaRepository.save(pessoa);

        // The body is a HashMap because "id" and "numero" are put into it later, and a Map.of map
        // would reject those puts. Adding 1 to the code keeps it at 1 or above, so it is never 0.
        Map<String, Object> cadastro = new HashMap<>(Map.of(
                "codigo", System.nanoTime() % 1_000_000_000L + 1,
                "proprietarioPrincipal", Map.of("id", pessoa.getId(), "cnpjCpf", pessoa.getCnpjCpf()),
                "numero", "10"));
        ResponseEntity<Map> salvo = rest.exchange(PATH + "/save", HttpMethod.POST, new HttpEntity<>(cadastro, headers), Map.class);
        assertThat(salvo.getStatusCode()).isEqualTo(HttpStatus.OK);
        Object id = salvo.getBody().get("id");
        // The id goes into the body so that each PUT below carries the saved cadastro's identity.
        cadastro.put("id", id);

        // Changing numero from 10 to 20 and then to 30 should leave two recorded changes of the
        // same field.
        for (String numero : List.of("20", "30")) {
            cadastro.put("numero", numero);
            ResponseEntity<Map> alterado = rest.exchange(PATH + "/" + id, HttpMethod.PUT, new HttpEntity<>(cadastro, headers), Map.class);
            assertThat(alterado.getBody()).containsEntry("numero", numero);
        }

        // The search filter asks only for changes to the field "Número". The assertion then
        // requires both steps, 10→20 and 20→30, and requires every returned row to be for that
        // field.
        ResponseEntity<Map> historico = rest.exchange(PATH + "/" + id + "/historico?search=fieldName==Número",
                HttpMethod.GET, new HttpEntity<>(headers), Map.class);
        assertThat(historico.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The raw List cast lets the JSON content be read as maps nested inside maps.
        List<Map<String, Map<String, Object>>> mudancas = (List) historico.getBody().get("content");
        assertThat(mudancas).extracting(m -> m.get("change").get("field"), m -> m.get("change").get("oldValue"), m -> m.get("change").get("newValue"))
                .contains(tuple("Número", "10", "20"), tuple("Número", "20", "30"))
                .allMatch(t -> "Número".equals(t.toList().get(0)));
    }

    @Test
    void semContribuinteRecusaCom400() throws Exception {
        // Sends only codigo and numero, with no proprietarioPrincipal. The expected rejection is a
        // 400 with the message shown.
        ResponseEntity<Map> resposta = rest.exchange(PATH + "/save", HttpMethod.POST,
                new HttpEntity<>(Map.of("codigo", 5, "numero", "1"), autenticado()), Map.class);
        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(resposta.getBody()).containsEntry("message", "Contribuinte é obrigatório.");
    }

    @Test
    void pessoaNovaIncluidaPeloUnico() throws Exception {
        // a CPF not in PESSOA, with an address: city, bairro and street found or made, the person made in Único
        HttpHeaders headers = autenticado();
        String cpf = String.format("%011d", System.nanoTime() % 100_000_000_000L);
        // palavraNova makes the street name new on each run, so the street has to be created
        // rather than found.
        String rua = "RUA " + ReferenciasDaCidade.palavraNova();
        // This posts to the base path, not /save, and sends the person and address fields flat in
        // one body. The name goes in lower case, and the read-back below expects "CAIO TESTE".
        ResponseEntity<Map> incluido = rest.exchange(PATH, HttpMethod.POST, new HttpEntity<>(Map.of("nome", "caio teste", "cnpjCpf", cpf,
                "cidade", "MARINGA", "uf", "PR", "bairro", "ZONA 7", "logradouro", rua, "numero", "5", "cep", "87020-000",
                "email", "caio@teste.br", "celular", "(44) 99876-5432"), headers), Map.class);
        assertThat(incluido.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The person found by CPF must be the very id the response gave under "pessoa".
        ResponseEntity<Map> pessoa = rest.exchange("/api/pessoa?cnpjCpf=" + cpf, HttpMethod.GET, new HttpEntity<>(headers), Map.class);
        assertThat(pessoa.getBody()).containsEntry("id", incluido.getBody().get("pessoa")).containsEntry("nome", "CAIO TESTE");

        // the person's principal address and contact, and the cadastro's address, as sent
        Map<String, Object> endereco = rest.exchange("/api/pessoa/endereco?cnpjCpf=" + cpf, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
        // The CEP was sent as "87020-000" and comes back as the number 87020000.
        assertThat(endereco).containsEntry("numero", "5").containsEntry("cep", 87020000);
        assertThat((Map<String, Object>) endereco.get("logradouro")).containsEntry("descricao", rua);
        assertThat((Map<String, Object>) endereco.get("bairro")).containsEntry("descricao", "ZONA 7");
        // The email and mobile number are joined with a space, and exactly one contact row must
        // exist for the person.
        assertThat(jdbc.queryForList("select email || ' ' || telefonecelular from pessoacontato where pessoa = ?", String.class, incluido.getBody().get("pessoa")))
                .containsExactly("caio@teste.br (44) 99876-5432");
        // Joins the cadastro to its logradouro so the address stored on the cadastro itself can be
        // checked. Through JDBC the CEP reads back as a long.
        assertThat(jdbc.queryForMap("select l.descricao, c.numero, c.cep from tribcadastrogeral c join logradouro l on l.idkey = c.logradouro_idkey"
                + " where c.pessoa = ? and c.cadastrogeral = ?", incluido.getBody().get("pessoa"), incluido.getBody().get("cadastroGeral")))
                .containsEntry("descricao", rua).containsEntry("numero", "5").containsEntry("cep", 87020000L);
    }

    @Test
    void achadoPeloNomeLogoAposIncluido() throws Exception {
        HttpHeaders headers = autenticado();
        // A fresh surname makes this person the only name match for the searches below.
        String sobrenome = ReferenciasDaCidade.palavraNova();
        // The person is created over HTTP first, and the cadastro then refers to it by the id and
        // CPF that came back.
        ResponseEntity<Map> pessoa = rest.exchange("/api/pessoa", HttpMethod.POST, new HttpEntity<>(Map.of("nome", "LIA " + sobrenome,
                "cnpjCpf", String.format("%011d", System.nanoTime() % 100_000_000_000L), "inativo", false), headers), Map.class);
        Map<String, Object> cadastro = Map.of("codigo", System.nanoTime() % 1_000_000_000L + 1, "numero", "1",
                "proprietarioPrincipal", Map.of("id", pessoa.getBody().get("id"), "cnpjCpf", pessoa.getBody().get("cnpjCpf")));
        Object id = rest.exchange(PATH + "/save", HttpMethod.POST, new HttpEntity<>(cadastro, headers), Map.class).getBody().get("id");

        // the avulso search ranks the name's hit first; the general search keeps only hits
        assertThat(ReferenciasDaCidade.busca(rest, PATH + "/search", sobrenome, headers).get(0)).containsEntry("idCadastro", id);
        // The general search gets the surname in lower case, and it must return exactly one hit,
        // which is this cadastro.
        assertThat(ReferenciasDaCidade.busca(rest, "/api/cadastro-geral/search", sobrenome.toLowerCase(), headers)).singleElement()
                .satisfies(achado -> assertThat(achado).containsEntry("idCadastro", id));
    }
}

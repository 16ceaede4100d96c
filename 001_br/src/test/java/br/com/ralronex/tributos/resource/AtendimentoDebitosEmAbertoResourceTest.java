/*
 * Exercises the endpoint that lists open debts for the cadastro in the caller's open atendimento,
 * signing in with a token from a local sign-in server started on demand. One test calls as a user
 * with no atendimento row and expects 404. The other seeds an entidade made principal, its
 * exercício, parameters, a correction rule charging juros only, and one 100.00 parcel overdue by
 * three months and two days. It also opens an atendimento for that user and checks the single
 * returned row's keys, principal, juros and multa. The seed rows refer to one another by key, so
 * their insert order matters.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.net.BindException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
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

import stubs.signin.TokenIssuer;

/**
 * The open debts of the cadastro in the signed-in attendant's open atendimento, with juros applied.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AtendimentoDebitosEmAbertoResourceTest {

    /**
     * The path carries no cadastro; the server resolves it from the caller's open atendimento.
     */
    private static final String PATH = "/api/atendimentos/debitos-aberto";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Builds a GET entity carrying only a bearer token. The token also carries the claim
     * usuario_aise = "1234".
     */
    private HttpEntity<Void> autenticado(String usuario) throws Exception {
        // Started right before the call: a stand-in of another test run may hold the port for a while only.
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in already answers on that port
        }
        HttpHeaders headers = new HttpHeaders();
        // The second test seeds its atendimento with atendentecpfcnpj equal to the user name
        // passed here.
        headers.setBearerAuth(TokenIssuer.issue(usuario, Map.of("usuario_aise", "1234")));
        return new HttpEntity<>(headers);
    }

    @Test
    void semAtendimentoAbertoResponde404() throws Exception {
        // No atendimento row names this user, hence the expected 404.
        ResponseEntity<String> resposta = rest.exchange(PATH, HttpMethod.GET, autenticado("atendente-sem-atendimento"), String.class);
        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void listaParcelaVencidaComJurosDoAtraso() throws Exception {
        // exercicio is the current year, the same year as the dates built from LocalDate.now()
        // below.
        long entidade = 9101, exercicio = LocalDate.now().getYear(), formaPagamento = 9101, formaCorrecao = 9101;
        long divida = 77, cadastro = 9101, cadastroGeral = 555001, situacao = 9101, tipoCadastro = 2;
        // Three whole months plus two days before today. At 1% a month on 100.00, that should give
        // juros of 3.00.
        LocalDate vencimento = LocalDate.now().minusMonths(3).minusDays(2);

        // The debt belongs to the principal entidade, so this one takes that place.
        jdbc.update("update entidade set entidadeprincipal = 'N' where entidadeprincipal = 'S'");
        jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, ?, 'S')", entidade, "Municipio Teste");
        // Its idkey 9101 is what the entidade parameter row below refers to through
        // exercicio_idkey.
        jdbc.update("insert into exercicio (idkey, exercicio, entidade) values (?, ?, ?)", 9101L, exercicio, entidade);
        jdbc.update("insert into tribformapagamento (formapagamento, descricao, tipoformapagamento) values (?, ?, 'P')", formaPagamento, "Parcelado");
        // Makes the parcelado forma just inserted the default payment form for this exercício.
        jdbc.update("insert into parametroentidadeexercicio (idkey, modulo, parametro, valor, exercicio_idkey) values (?, '05', 'FORMAPAGTOPADRAO', ?, ?)",
                9101L, String.valueOf(formaPagamento), 9101L);
        jdbc.update("insert into parametrogeral (idkey, modulo, parametro, valor) values (?, '05', 'VISUALIZADEBITONAOCONSTITUIDO', 'N'), (?, '05', 'AJBLOQUEIABOLETOATENDIMENTO', 'N')",
                9101L, 9102L);
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda) values (?, ?, 'V', 'N', 'N', 'N')",
                formaCorrecao, "Vencimento");
        // 1% of juros de mora per whole month late, on the principal; the tributo takes neither correção nor multa.
        jdbc.update("insert into tribentidadecorrecao (entidade, exercicio, sequencia, descricao, principal, sobrepormulta, multaespecial, arredondaporpartesnocalculo,"
                + " formacorrecao, juromora, mesjuros, multadias, basecorrecaomonetaria, basejuros, basemulta) values (?, ?, 1, ?, true, true, false, false, ?, ?, 'C', 'C', 'P', 'P', 'P')",
                entidade, exercicio, "Principal", formaCorrecao, BigDecimal.ONE);
        // One index row per letter C, J and M for rule sequence 1, with all three flags set true.
        for (String indice : List.of("C", "J", "M")) {
            jdbc.update("insert into tribentidadecorrecaoindice (indice, entidade, exercicio, sequencia, noexercicio, dividaativa, juizo) values (?, ?, ?, 1, true, true, true)",
                    indice, entidade, exercicio);
        }
        // Only incidejuros is 'S', so correção and multa stay at zero on this receita.
        jdbc.update("insert into tribreceita (id, entidade, exercicio, receita, descricao, incidecorrecao, incidejuros, incidemulta) values (?, ?, ?, 'TX1', ?, 'N', 'S', 'N')",
                9101L, entidade, exercicio, "Taxa");
        jdbc.update("insert into tribguiarecolhimento (idkey, guiarecolhimento, entidade, exercicio, descricao) values (?, ?, ?, ?, ?)",
                9101L, divida, entidade, exercicio, "Taxa de licença");
        // The idkey 9101 is referenced later by the atendimento's tribcadastrogeral_idkey, while
        // the debt rows use cadastroGeral 555001.
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, exclusaologica) values (?, ?, ?, 'N')", cadastro, tipoCadastro, cadastroGeral);
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (?, 'Aberto', 'AB', 1)", situacao);
        // Launched one month before the due date, constituted, neither parcelado nor reparcelado.
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido,"
                + " parcelado, reparcelado, datalancamento) values (?, ?, ?, ?, ?, ?, 0, ?, 'S', 'N', 'N', ?)",
                9101L, entidade, exercicio, tipoCadastro, cadastroGeral, divida, formaCorrecao, Date.valueOf(vencimento.minusMonths(1)));
        jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento, situacaolegal,"
                + " situacaodebito) values (?, ?, ?, ?, ?, 0, 1, ?, 0, ?)",
                entidade, exercicio, tipoCadastro, cadastroGeral, divida, Date.valueOf(vencimento), situacao);
        // The parcel's single receita of 100.00 is the principal the juros are computed on.
        jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela,"
                + " receita, valor) values (?, ?, ?, ?, ?, ?, 0, 1, 'TX1', ?)",
                9101L, entidade, exercicio, tipoCadastro, cadastroGeral, divida, new BigDecimal("100.00"));
        // Only the start time is given; this row ties the user name "atendente-debitos" to the
        // seeded cadastro.
        jdbc.update("insert into tribatendimento (id, tribcadastrogeral_idkey, atendentecpfcnpj, horarioinicio) values (?, ?, ?, ?)",
                9101L, cadastro, "atendente-debitos", Timestamp.valueOf(LocalDateTime.now()));

        ResponseEntity<List<Map<String, Object>>> resposta = rest.exchange(PATH, HttpMethod.GET, autenticado("atendente-debitos"),
                new ParameterizedTypeReference<List<Map<String, Object>>>() { });

        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(resposta.getBody()).hasSize(1);
        Map<String, Object> parcela = resposta.getBody().get(0);
        // Small JSON numbers come back as Integer, hence the int casts in the expected entries.
        assertThat(parcela).containsEntry("cadastroGeral", (int) cadastroGeral).containsEntry("divida", (int) divida).containsEntry("parcela", 1);
        assertThat(new BigDecimal(parcela.get("valorPrincipal").toString())).isEqualByComparingTo("100.00");
        // three whole months late at 1% a month
        assertThat(new BigDecimal(parcela.get("valorJuros").toString())).isEqualByComparingTo("3.00");
        // Zero because the receita has incidemulta 'N'.
        assertThat(new BigDecimal(parcela.get("valorMulta").toString())).isEqualByComparingTo("0");
    }
}

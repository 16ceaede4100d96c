/*
 * Checks that the debt statement counts an open parcela by its principal and a paid one by the
 * amount paid. It seeds rows directly through JdbcTemplate: an entidade flagged as principal, a
 * cadastro, two situações, one débito with two parcelas of 100.00 each, and a payment tied only to
 * the second parcela's receita. It then reads them back over HTTP through two endpoints. The
 * totals endpoint must report 100.00 owed and 102.00 paid. The paged extrato endpoint must list
 * parcela 1 with nothing paid and parcela 2 with 102 paid.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import br.com.ralronex.tributos.Chamadas;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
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

/**
 * The debt statement of a cadastro with one open parcela (no payment row) and one paid parcela:
 * the open one counts its principal, the paid one the amount paid.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AtendimentoExtratoDebitoResourceTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void extratoListaParcelaAbertaEPagaComSeusValores() throws Exception {
        // exercicio is the current year, so the débito and the payment fall in the same exercício.
        // formaCorrecao works out to 350009201, and the same number is used again in the débito
        // row.
        long entidade = 9201, exercicio = LocalDate.now().getYear(), formaCorrecao = 350_000_000L + 9201;
        long divida = 88, cadastroGeral = 555201, tipoCadastro = 2;
        LocalDate vencimento = LocalDate.now().plusMonths(1);
        // Clears the 'S' flag on every other entidade before the insert below, so after the two
        // updates this entidade is the only row flagged as principal.
        jdbc.update("update entidade set entidadeprincipal = 'N' where entidadeprincipal = 'S'");
        jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, ?, 'S')", entidade, "Municipio Extrato");
        // The acréscimos need the entidade's correção; the parcelas fall due next month, so they take none.
        Chamadas.preparaAcrescimos(jdbc, entidade, exercicio, 9201);
        // The cadastro's tipo (2) and code (555201) are the pair that the totals URL and the
        // extrato filter look up later.
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, exclusaologica) values (?, ?, ?, 'N')", 9201L, tipoCadastro, cadastroGeral);
        // Ids above PagamentoLoteBaixaAutomaticaTest's: the program takes the lowest situação of a tipo.
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (9391, 'Aberto', 'AB', 1), (9392, 'Pago', 'PG', 2)");
        // The débito header is keyed by entidade, exercício, tipo, cadastro, guia (divida = 88)
        // and subdivida 0. The parcela and receita rows below repeat this same key, which ties
        // them to this header.
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido,"
                + " parcelado, reparcelado, datalancamento) values (?, ?, ?, ?, ?, ?, 0, ?, 'S', 'N', 'N', ?)",
                9201L, entidade, exercicio, tipoCadastro, cadastroGeral, divida, formaCorrecao, Date.valueOf(LocalDate.now()));
        // Parcela 1 gets situação 9391 ('Aberto') and parcela 2 gets 9392 ('Pago'), because each
        // takes 9390 + its number. Their receita rows get ids 9201 and 9202, each worth 100.00.
        for (int parcela = 1; parcela <= 2; parcela++) {
            jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento, situacaolegal,"
                    + " situacaodebito) values (?, ?, ?, ?, ?, 0, ?, ?, 0, ?)",
                    entidade, exercicio, tipoCadastro, cadastroGeral, divida, parcela, Date.valueOf(vencimento), 9390L + parcela);
            jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela,"
                    + " receita, valor) values (?, ?, ?, ?, ?, ?, 0, ?, 'TX1', ?)",
                    9200L + parcela, entidade, exercicio, tipoCadastro, cadastroGeral, divida, parcela, new BigDecimal("100.00"));
        }
        // The second parcela was paid with 2.00 of juros.
        jdbc.update("insert into tribpagamento (entidade, exerciciopagamento, pagamento, datapagamento, datalancamento) values (?, ?, 9201, ?, ?)",
                entidade, exercicio, Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()));
        // The bloqueto links pagamento 9201 to the pagamentodebito row below. That row points at
        // receita 9202, the second parcela's receita, so only that parcela counts as paid.
        jdbc.update("insert into tribpagamentobloqueto (idpagamentobloqueto, entidade, exerciciopagamento, pagamento) values (9201, ?, ?, 9201)", entidade, exercicio);
        // valorpago 102.00 is the 100.00 principal plus the 2.00 of juros. This is the figure
        // expected under PAGOS and in the extrato.
        jdbc.update("insert into tribpagamentodebito (idpagamentobloqueto, iddebitoparcelareceita, valorpago, valorjuros, valormulta, valorcorrecao, valordesconto)"
                + " values (9201, 9202, 102.00, 2.00, 0, 0, 0)");

        HttpHeaders headers = Chamadas.autenticado("atendente-extrato");
        // The URL writes tipo 2 literally, so it has to stay equal to tipoCadastro if that
        // variable changes.
        ResponseEntity<Map<String, Map<String, Object>>> totais = rest.exchange("/api/atendimentos/2/" + cadastroGeral + "/totais-extrato-debitos",
                HttpMethod.GET, new HttpEntity<>(headers), new ParameterizedTypeReference<>() { });
        assertThat(totais.getStatusCode()).isEqualTo(HttpStatus.OK);
        // DEVEDOR_GERAL counts only parcela 1's 100.00. The paid parcela adds nothing here.
        assertThat(new BigDecimal(totais.getBody().get("DEVEDOR_GERAL").get("valor").toString())).isEqualByComparingTo("100.00");
        assertThat(new BigDecimal(totais.getBody().get("PAGOS").get("valor").toString())).isEqualByComparingTo("102.00");

        // The filter body is a list of tipo/cadastro pairs, here holding just the one cadastro
        // seeded above.
        Map<String, Object> filtro = Map.of("cadastros", List.of(Map.of("tipoCadastro", tipoCadastro, "cadastroGeral", cadastroGeral)));
        // sort=parcela fixes the order 1 then 2, and containsExactly below depends on that order.
        ResponseEntity<Map<String, Object>> extrato = rest.exchange("/api/atendimentos/extrato-debitos?sort=parcela", HttpMethod.POST,
                new HttpEntity<>(filtro, headers), new ParameterizedTypeReference<>() { });
        assertThat(extrato.getStatusCode()).isEqualTo(HttpStatus.OK);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> parcelas = (List<Map<String, Object>>) extrato.getBody().get("content");
        // valorPago is cut to an int so the open parcela compares as 0 and the paid one as 102.
        assertThat(parcelas).extracting(p -> p.get("parcela"), p -> new BigDecimal(p.get("valorPago").toString()).intValue())
                .containsExactly(tuple(1, 0), tuple(2, 102));
    }
}

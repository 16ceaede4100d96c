/*
 * Builds a complete tax setup by JDBC with fixed keys around 9192. It covers a town that becomes
 * the only principal one, a correction rule that is not principal and is bound to guia 92, a
 * parcel three months and two days overdue, and a CDA item of 100 with no juros. It then calls the
 * update endpoint for CDA 9192 with today as the reference date. Finally it reads the item and the
 * history table to check that juros were recomputed with the guia's rule. The login server is
 * started once before the test, and the token carries usuario_aise 4321.
 */
package br.com.ralronex.tributos.resource.documento.cda;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.domain.TipoDocumentoEnum;

import java.math.BigDecimal;
import java.net.BindException;
import java.sql.Date;
import java.time.LocalDate;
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
 * PUT /api/certidoes-divida-ativa/{id}/atualiza-itens-parcelas recomputes a CDA item's acréscimos
 * with the correction rule tied to the item's guia (the entity has no principal rule at all).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CertidaoDividaAtivaAtualizaItensResourceTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    static void servidorDeLogin() throws Exception {
        try {
            // If another class already started the server, the bind fails with BindException and
            // that server is reused.
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in of the start steps already answers on that port
        }
    }

    @Test
    void atualizaJurosDoItemComARegraDaGuia() throws Exception {
        // The keys are fixed, not derived from the clock, so the rows of a run are left in place
        // with these exact values.
        long entidade = 9192, exercicio = LocalDate.now().getYear(), guia = 92, cadastroGeral = 919201, tipoCadastro = 2, documento = 1;
        long tipoDocumento = TipoDocumentoEnum.CERTIDAO_DIVIDA_ATIVA.getCodigo();

        // Demotes any existing principal town, so 9192 is the only one and the update cannot pick
        // another town's setup.
        jdbc.update("update entidade set entidadeprincipal = 'N' where entidadeprincipal = 'S'");
        jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, ?, 'S')", entidade, "Municipio CDA");
        jdbc.update("insert into exercicio (idkey, exercicio, entidade) values (?, ?, ?)", 9192L, exercicio, entidade);
        jdbc.update("insert into tribformapagamento (formapagamento, descricao, tipoformapagamento) values (?, ?, 'P')", 9192L, "Parcelado");
        // The default payment form parameter holds '9192', the forma de pagamento inserted just
        // above, tied to exercise idkey 9192.
        jdbc.update("insert into parametroentidadeexercicio (idkey, modulo, parametro, valor, exercicio_idkey) values (?, '05', 'FORMAPAGTOPADRAO', '9192', ?)", 9192L, 9192L);
        // tipocorrecao 'V' and the three 'N' flags keep the correction from adding to juros or
        // principal or converting currency.
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda) values (?, ?, 'V', 'N', 'N', 'N')",
                9192L, "Vencimento");
        // The guia's own key differs from its number.
        jdbc.update("insert into tribguiarecolhimento (idkey, guiarecolhimento, entidade, exercicio, descricao) values (?, ?, ?, ?, ?)",
                919201L, guia, entidade, exercicio, "Taxa de licença");
        // Not a principal rule: 2% of juros de mora per whole month late, for guia 92 only.
        jdbc.update("insert into tribentidadecorrecao (entidade, exercicio, sequencia, descricao, principal, sobrepormulta, multaespecial, arredondaporpartesnocalculo,"
                + " formacorrecao, juromora, mesjuros, multadias, basecorrecaomonetaria, basejuros, basemulta) values (?, ?, 1, ?, false, true, false, false, ?, 2, 'C', 'C', 'P', 'P', 'P')",
                entidade, exercicio, "Guia 92", 9192L);
        // Binds guia number 92 (not its key 919201) to rule sequence 1; this link is the only way
        // the rule reaches the item.
        jdbc.update("insert into tribentidadecorrecaoguia (guiarecolhimento, entidade, exercicio, sequencia) values (?, ?, ?, 1)", guia, entidade, exercicio);
        // Indices C, J and M each get a row enabled for the exercise, dívida ativa and court
        // stages.
        for (String indice : List.of("C", "J", "M")) {
            jdbc.update("insert into tribentidadecorrecaoindice (indice, entidade, exercicio, sequencia, noexercicio, dividaativa, juizo) values (?, ?, ?, 1, true, true, true)",
                    indice, entidade, exercicio);
        }
        // Receita TX1 takes juros only ('S'), with correction and multa off, which is why only
        // valorjuros changes.
        jdbc.update("insert into tribreceita (id, entidade, exercicio, receita, descricao, incidecorrecao, incidejuros, incidemulta) values (?, ?, ?, 'TX1', ?, 'N', 'S', 'N')",
                9192L, entidade, exercicio, "Taxa");
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (?, 'Aberto', 'AB', 1)", 9192L);
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido,"
                + " parcelado, reparcelado, datalancamento) values (?, ?, ?, ?, ?, ?, 0, ?, 'S', 'N', 'N', ?)",
                9192L, entidade, exercicio, tipoCadastro, cadastroGeral, guia, 9192L, Date.valueOf(LocalDate.now().minusMonths(5)));
        // Due three months and two days ago, so the delay counts as three whole months in the
        // rule's monthly juros.
        jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento, situacaolegal,"
                + " situacaodebito) values (?, ?, ?, ?, ?, 0, 1, ?, 1, ?)",
                entidade, exercicio, tipoCadastro, cadastroGeral, guia, Date.valueOf(LocalDate.now().minusMonths(3).minusDays(2)), 9192L);
        jdbc.update("insert into tribentidadetributacao (idkey, entidade, exercicio) values (?, ?, ?)", 9192L, entidade, exercicio);
        // The document key 9192 is the {id} used in the PUT path below.
        jdbc.update("insert into tribdocumento (idkey, entidade, exercicio, tipodocumento, documento, cancelado, tribentidadetributacao_idkey) values (?, ?, ?, ?, ?, 'N', ?)",
                9192L, entidade, exercicio, tipoDocumento, documento, 9192L);
        // The item starts at valor 100 with all acréscimos at 0, so any juros found later come
        // from the update.
        jdbc.update("insert into tribdocumentoitemdividaativa (entidade, exercicio, tipodocumento, documento, sequencia, tipocadastro, cadastrogeral, guiarecolhimento,"
                + " exerciciodebito, subdivida, parcela, receita, valor, valorjuros, valormulta, valorcorrecao) values (?, ?, ?, ?, 1, ?, ?, ?, ?, 0, 1, 'TX1', 100, 0, 0, 0)",
                entidade, exercicio, tipoDocumento, documento, tipoCadastro, cadastroGeral, guia, exercicio);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(TokenIssuer.issue("maria", Map.of("usuario_aise", "4321")));
        // The body names the same entidade, exercicio and documento as the inserted document, with
        // today as the reference date.
        Map<String, Object> pedido = Map.of("entidade", entidade, "exercicio", exercicio, "documento", documento, "dataReferencia", LocalDate.now().toString());
        ResponseEntity<String> resposta = rest.exchange("/api/certidoes-divida-ativa/9192/atualiza-itens-parcelas", HttpMethod.PUT,
                new HttpEntity<>(pedido, headers), String.class);
        // as(...) shows the response body on failure; success is 204 with no content.
        assertThat(resposta.getStatusCode()).as(resposta.getBody()).isEqualTo(HttpStatus.NO_CONTENT);

        // three whole months late at the guia's 2% a month
        Map<String, Object> item = jdbc.queryForMap("select valor, valorjuros from tribdocumentoitemdividaativa where entidade = ? and exercicio = ? and documento = ?",
                entidade, exercicio, documento);
        // The principal stays 100; only the acréscimos are rewritten.
        assertThat((BigDecimal) item.get("valor")).isEqualByComparingTo("100");
        // 3 months × 2% × 100 = 6.00.
        assertThat((BigDecimal) item.get("valorjuros")).isEqualByComparingTo("6.00");
        // The update also writes a history row of operation ATUALIZACAO_VALOR for document 9192
        // with the same new juros.
        assertThat(jdbc.queryForObject("select valorjurosatualizado from tribcertidaodividaativahistorico where tribdocumento_idkey = ? and operacao = 'ATUALIZACAO_VALOR'",
                BigDecimal.class, 9192L)).isEqualByComparingTo("6.00");
    }
}

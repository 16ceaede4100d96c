/*
 * Drives one issuance of an avulsa certificate over HTTP against the running application and its
 * database. The test seeds a principal entity, its acréscimo rules, a taxpayer and a cadastro
 * owned by that taxpayer. DividaAtivaFeita then creates an overdue parcel, inscribes it and sets
 * up the certificate's type and taxation, in that order. The certificate is posted with the same
 * unico as certificate number and guia, and the written item is read back with unico as documento.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.Chamadas;
import br.com.ralronex.tributos.DividaAtivaFeita;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * POST /api/certidoes-divida-ativa/avulsa issues a CDA over a parcela inscribed in dívida ativa:
 * its item carries the juros of the reference date.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CertidaoDividaAtivaAvulsaResourceTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private JobExplorer jobExplorer;

    @BeforeAll
    static void servidorDeLogin() throws Exception {
        ReferenciasDaCidade.servidorDeLogin();
    }

    @Test
    void itemDaAvulsaLevaOsJurosDoDia() throws Exception {
        // unico offsets each key so that repeated runs get fresh rows: with unico 42, pessoa is
        // 840000042, idCadastro 660000042 and cadastroGeral 760000042.
        long unico = System.nanoTime() % 100_000_000L, pessoa = 840_000_000L + unico, idCadastro = 660_000_000L + unico, cadastroGeral = 760_000_000L + unico;
        // The exercise is the current year, so both the seeded rows and the certificate year
        // follow the clock.
        long entidade = 9801, exercicio = LocalDate.now().getYear();
        // the principal entity, with its principal rule of acréscimos
        jdbc.update("update entidade set entidadeprincipal = 'N' where entidadeprincipal = 'S'");
        // This upsert runs after every other principal flag is cleared, so it leaves this entity
        // as the only principal one even when an earlier run already inserted it.
        jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, 'Município Avulsa', 'S') on conflict (entidade) do update set entidadeprincipal = 'S'",
                entidade);
        Chamadas.preparaAcrescimos(jdbc, entidade, exercicio, unico);
        jdbc.update("insert into pessoa (pessoa, nome, cnpj_cpf) values (?, 'Contribuinte Avulsa', '52998224725')", pessoa);
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, pessoa, exclusaologica) values (?, 1, ?, ?, 'N')", idCadastro, cadastroGeral, pessoa);
        // The same idCadastro serves as the owner row's own key and as its link to the cadastro,
        // and marks the taxpayer as both principal owner and co-responsible.
        jdbc.update("insert into tribproprietario (idkey, tribcadastrogeral_idkey, pessoa, principal, coresponsavelprincipal) values (?, ?, ?, 'S', 'S')", idCadastro, idCadastro, pessoa);
        // 100.00 three whole months late, inscribed by the livro's job
        DividaAtivaFeita divida = new DividaAtivaFeita(rest, jdbc, jobExplorer, entidade, exercicio, unico, cadastroGeral, LocalDate.now().minusMonths(3).minusDays(2));
        // These three calls build on one another through the object's state: the parcel must exist
        // before the livro inscribes it, and the certificate's type and taxation come last.
        divida.parcelaVencida();
        divida.livro();
        divida.tipoETributacaoDaCertidao();
        // The debt is addressed by cadastro type 1, cadastroGeral and guia unico, which match the
        // cadastro seeded above. dataReferencia is today, so the item's juros are reckoned at
        // today's date.
        Map<String, Object> certidao = Map.of("numeroCertidao", unico, "anoCertidao", exercicio, "dataReferencia", LocalDate.now().toString(),
                "debitos", List.of(Map.of("tipoCadastro", 1, "cadastroGeral", cadastroGeral, "guiaRecolhimento", unico)));

        // The response is read as plain text so that an error payload can be shown as it came.
        ResponseEntity<String> resposta = rest.postForEntity("/api/certidoes-divida-ativa/avulsa", new HttpEntity<>(certidao, Chamadas.autenticado("maria")), String.class);

        // The body is attached as the failure description, so a refused request shows the server's
        // message.
        assertThat(resposta.getStatusCode()).as(resposta.getBody()).isEqualTo(HttpStatus.OK);
        // 1% of juros a month
        Map<String, Object> item = jdbc.queryForMap("select valor, valorjuros from tribdocumentoitemdividaativa where entidade = ? and exercicio = ? and documento = ?",
                entidade, exercicio, unico);
        assertThat((BigDecimal) item.get("valor")).isEqualByComparingTo("100");
        // The due date is three months and two days back, which counts as three months: 100 × 1% ×
        // 3 = 3.00. isEqualByComparingTo ignores scale, so 3 and 3.00 are equal.
        assertThat((BigDecimal) item.get("valorjuros")).isEqualByComparingTo("3.00");
    }
}

/*
 * Checks the daily accounting integration for one day, using rows seeded straight into the
 * database. A test-only entity receives two closed payment lots, a debt launched on that day and a
 * plan debt whose reversal was undone on that day. A principal entity is created only if none
 * exists. After one authenticated POST with the day's date, the test polls the principal entity's
 * daily-movement row until it leaves EM_INTEGRACAO. It then counts the accounting lots, the
 * patrimonial batches and their items for the test entity on that day.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.Chamadas;
import br.com.ralronex.tributos.service.ContextService;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A day with two closed payment lots, a debt registered on it and a plan's reversal undone on it is
 * sent to accounting: one accounting lot per payment lot, the patrimonial batch of the debt and of
 * the reinstated plan, and the day marked integrated.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IntegracaoContabilDatasResourceTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ContextService contextService;

    @Test
    void diaComDoisLotesFechadosEUmaInscricaoVaiParaContabilidade() throws Exception {
        // unico varies the day, the lot numbers and the cadastro. entidade, exercicio and divida
        // stay fixed at 9451 in every run.
        long unico = System.currentTimeMillis() % 100_000L;
        long entidade = 9451, exercicio = 9451, divida = 9451, cadastroGeral = 9_400_000L + unico;
        // The day is unico modulo 9000 days after 1990-01-01, so unico 12345 gives 3345 days
        // later. Separate runs usually land on different days, so the per-day counts below usually
        // see only this run's rows.
        LocalDate dia = LocalDate.of(1990, 1, 1).plusDays(unico % 9000);
        // The daily movement is read under the principal entity, so one must exist; an existing
        // principal is kept, not replaced.
        if (contextService.getEntidadePrincipal() == null) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (9450, 'Município Teste', 'S')");
        }
        // The insert-select adds the accounting entity only when it is missing, so reruns don't
        // fail on its key.
        jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) select ?, 'Entidade Contábil', 'N' where not exists (select 1 from entidade where entidade = ?)",
                entidade, entidade);
        // Both debts below share this parcel situation and correction form; on conflict do nothing
        // lets reruns reuse them.
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (?, 'Aberto', 'AB', 1) on conflict do nothing", 9451L);
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda)"
                + " values (9451, 'Vencimento', 'V', 'N', 'N', 'N') on conflict do nothing");
        // The two lots are numbered unico*10+1 and unico*10+2, both closed ('F') and dated on the
        // day: with unico 12345 they are 123451 and 123452. The expected count of two accounting
        // lots comes from these rows.
        for (long lote = 1; lote <= 2; lote++) {
            jdbc.update("insert into tribpagamentolote (entidade, exercicio, lote, datalote, datamovimento, situacaolote) values (?, ?, ?, ?, ?, 'F')",
                    entidade, exercicio, unico * 10 + lote, Date.valueOf(dia), Date.valueOf(dia));
        }
        // The first debt uses cadastroGeral as its own id and is launched on the day itself, with
        // the 50.00 receita later expected as INSCRICAO_DIVERSA.
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido, parcelado,"
                + " reparcelado, datalancamento) values (?, ?, ?, 2, ?, ?, 0, 9451, 'S', 'N', 'N', ?)", cadastroGeral, entidade, exercicio, cadastroGeral, divida, Date.valueOf(dia));
        jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento, situacaolegal,"
                + " situacaodebito) values (?, ?, 2, ?, ?, 0, 1, ?, 0, 9451)", entidade, exercicio, cadastroGeral, divida, Date.valueOf(dia.plusMonths(1)));
        jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela,"
                + " receita, valor, valororiginal) values (?, ?, ?, 2, ?, ?, 0, 1, 'TX1', 50.00, 50.00)", cadastroGeral, entidade, exercicio, cadastroGeral, divida);
        // A plan's debt of 30.00 whose reversal, made three days before, was undone on the day.
        long plano = cadastroGeral, debitoDoPlano = cadastroGeral + 500_000L;
        // debitoDoPlano adds 500000 to a cadastroGeral below 9500000, so its id and cadastro (9.9
        // to 10 million) never clash with the first debt's. It is launched five days before the
        // day and tied to the plan through idparcelamento.
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido, parcelado,"
                + " reparcelado, datalancamento, idparcelamento) values (?, ?, ?, 2, ?, ?, 0, 9451, 'S', 'N', 'N', ?, ?)",
                debitoDoPlano, entidade, exercicio, debitoDoPlano, divida, Date.valueOf(dia.minusDays(5)), plano);
        jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento, situacaolegal,"
                + " situacaodebito) values (?, ?, 2, ?, ?, 0, 1, ?, 0, 9451)", entidade, exercicio, debitoDoPlano, divida, Date.valueOf(dia.plusMonths(1)));
        jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela,"
                + " receita, valor, valororiginal) values (?, ?, ?, 2, ?, ?, 0, 1, 'TX1', 30.00, 30.00)", debitoDoPlano, entidade, exercicio, debitoDoPlano, divida);
        // The reversal row reuses plano as its own id. It is dated three days before the day and
        // flagged desfeito with datadesfeito on the day, which is the undoing the expected 30.00
        // REABILITACAO_PARCELAMENTO item reflects.
        jdbc.update("insert into tribestornoparcelamento (idestornoparcelamento, idparcelamento, dataestorno, usuario, motivo, desfeito, datadesfeito) values (?, ?, ?, 'maria', 'Pedido', true, ?)",
                plano, plano, Date.valueOf(dia.minusDays(3)), Date.valueOf(dia));

        HttpHeaders headers = Chamadas.autenticado("contador");
        // The body is a JSON list of ISO dates, here just one. OK only acknowledges the request;
        // the outcome is checked by the polling below.
        assertThat(rest.postForEntity("/api/integracao-contabil/integrar-datas", new HttpEntity<>(List.of(dia.toString()), headers), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.OK);

        // The integration runs in the background; the day leaves EM_INTEGRACAO when it ends.
        String situacao = null;
        // Polls every 200 ms for at most 60 seconds. While no row exists, or the row still reads
        // EM_INTEGRACAO, the value stays null, so a timeout fails the next assertion with null.
        for (long limite = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < limite; Thread.sleep(200)) {
            situacao = jdbc.queryForList("select situacao from tribmovimentacaodiaria where data = ? and entidade = ?", String.class,
                    Date.valueOf(dia), contextService.getEntidadePrincipal()).stream().filter(s -> !"EM_INTEGRACAO".equals(s)).findFirst().orElse(null);
            if (situacao != null) {
                break;
            }
        }
        assertThat(situacao).isEqualTo("CONTABILIDADE");
        // Lots are counted under the test entity and the lot date, not under the principal entity.
        assertThat(jdbc.queryForObject("select count(*) from loteintegracaocontabil where entidade = ? and datalote = ?", Integer.class, entidade, Date.valueOf(dia)))
                .isEqualTo(2);
        assertThat(jdbc.queryForObject("select count(*) from integracaopatrimonial where entidade = ? and datamovimento = ?", Integer.class, entidade, Date.valueOf(dia)))
                .isEqualTo(1);
        // Each item is joined as type and value, and the list is sorted by that text, so
        // INSCRICAO_DIVERSA comes before REABILITACAO_PARCELAMENTO whatever the insertion order.
        assertThat(jdbc.queryForList("select i.tipomovimento || ' ' || i.valor from itemintegracaopatrimonial i join integracaopatrimonial p on p.id = i.idintegracaopatrimonial"
                + " where p.entidade = ? and p.datamovimento = ? order by 1", String.class, entidade, Date.valueOf(dia)))
                .containsExactly("INSCRICAO_DIVERSA 50.00", "REABILITACAO_PARCELAMENTO 30.00");
    }
}

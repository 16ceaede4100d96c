/*
 * Seeds one principal entity, its exercise parameters and correction rules, and two debtors who
 * each owe one overdue open parcel of the same guia. It then starts the livro de dívida ativa job
 * through its starter, with a filter that picks out exactly those two parcels. The job runs apart
 * from the test thread, so aguardaFim polls the job repository until the execution stops. The
 * results are then read back with plain SQL: the parcels joined to their livro registros, the debt
 * notes and the livro row.
 */
package br.com.ralronex.tributos.batch.createlivrodividaativa;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.dividaativa.FiltroGeraLivroDTO;
import br.com.ralronex.tributos.service.batch.LivroDividaAtivaJobStarter;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The livro de dívida ativa job end to end, started as GeraLivroResource POST starts it: the overdue
 * open parcels of two debtors' constituted debts go into a new livro as one registro each, and each
 * parcel becomes dívida ativa pointing at its own registro of that livro.
 */
@SpringBootTest
class LivroDividaAtivaBatchJobTest {

    @Autowired
    private LivroDividaAtivaJobStarter livroDividaAtivaJobStarter;
    @Autowired
    private JobExplorer jobExplorer;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void inscreveParcelasVencidasDeDoisDevedoresNumNovoLivro() throws Exception {
        // The entity, forma de pagamento, forma de correção, guia and open situação all take the
        // number 9651. Cadastro geral and pessoa start at 965001, with the second debtor taking
        // 965002, while the cadastro idkeys are 9651 and 9652.
        long entidade = 9651, exercicio = LocalDate.now().getYear(), formaPagamento = 9651, formaCorrecao = 9651;
        long divida = 9651, cadastro = 9651, cadastroGeral = 965001, pessoa = 965001, situacao = 9651, tipoCadastro = 2;
        // The due date is three months and two days before today, so by today it is past the third
        // whole month late; the juros expected further down rest on that count.
        LocalDate vencimento = LocalDate.now().minusMonths(3).minusDays(2);

        // Any earlier principal entity is demoted first, so the one inserted next is the only one
        // marked 'S'.
        jdbc.update("update entidade set entidadeprincipal = 'N' where entidadeprincipal = 'S'");
        jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, ?, 'S')", entidade, "Municipio Livro");
        // The exercise row with idkey 9651 is the one both entity-exercise parameters on the next
        // statement point to.
        jdbc.update("insert into exercicio (idkey, exercicio, entidade) values (?, ?, ?)", 9651L, exercicio, entidade);
        jdbc.update("insert into tribformapagamento (formapagamento, descricao, tipoformapagamento) values (?, ?, 'P')", formaPagamento, "Parcelado");
        // Two parameters of module 05: the default forma de pagamento, given as the text of 9651,
        // and 50 registros per folha, which leaves room for both inscriptions on folha 1 as
        // asserted below.
        jdbc.update("insert into parametroentidadeexercicio (idkey, modulo, parametro, valor, exercicio_idkey) values (?, '05', 'FORMAPAGTOPADRAO', ?, ?),"
                + " (?, '05', 'NUMEROREGISTROFOLHA', '50', ?)", 9651L, String.valueOf(formaPagamento), 9651L, 9652L, 9651L);
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda) values (?, ?, 'V', 'N', 'N', 'N')",
                formaCorrecao, "Vencimento");
        // 1% of juros de mora per whole month late, on the principal; no correção nor multa.
        jdbc.update("insert into tribentidadecorrecao (entidade, exercicio, sequencia, descricao, principal, sobrepormulta, multaespecial, arredondaporpartesnocalculo,"
                + " formacorrecao, juromora, mesjuros, multadias, basecorrecaomonetaria, basejuros, basemulta) values (?, ?, 1, ?, true, true, false, false, ?, ?, 'C', 'C', 'P', 'P', 'P')",
                entidade, exercicio, "Principal", formaCorrecao, BigDecimal.ONE);
        // One correction index row for each of the kinds C, J and M under sequence 1, each
        // applying in the exercise, in dívida ativa and in juízo.
        for (String indice : List.of("C", "J", "M")) {
            jdbc.update("insert into tribentidadecorrecaoindice (indice, entidade, exercicio, sequencia, noexercicio, dividaativa, juizo) values (?, ?, ?, 1, true, true, true)",
                    indice, entidade, exercicio);
        }
        // Receita TX1 has 'S' only on incidejuros, which fits the juros-only rule inserted above.
        jdbc.update("insert into tribreceita (id, entidade, exercicio, receita, descricao, incidecorrecao, incidejuros, incidemulta) values (?, ?, ?, 'TX1', ?, 'N', 'S', 'N')",
                9651L, entidade, exercicio, "Taxa");
        // The guia holds the fundamento legal that each registro is expected to carry later.
        jdbc.update("insert into tribguiarecolhimento (idkey, guiarecolhimento, entidade, exercicio, descricao, tipoguiarecolhimento, fundamentolegal) values (?, ?, ?, ?, ?, 'A', ?)",
                9651L, divida, entidade, exercicio, "Taxa de licença", "Lei 1/2000");
        // Two situações are inserted: 9651 is open with tipo 1 and is the one the parcels start
        // in; 9652 has tipo 27 and the sigla DA.
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (?, 'Aberto', 'AB', 1), (?, 'Inscrito', 'DA', 27)",
                situacao, situacao + 1);
        // Two debtors, each with one overdue parcel of the same guia: 100.00 and 200.00.
        for (int i = 0; i < 2; i++) {
            jdbc.update("insert into pessoa (pessoa, nome) values (?, ?)", pessoa + i, "Devedor Livro " + i);
            // Debtor i gets cadastro idkey 9651+i, cadastro geral 965001+i and pessoa 965001+i;
            // that pessoa is later expected as pessoacontribuinte of its registro.
            jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, pessoa, exclusaologica) values (?, ?, ?, ?, 'N')",
                    cadastro + i, tipoCadastro, cadastroGeral + i, pessoa + i);
            // The debt is constituted and neither parcelado nor reparcelado, with its launch date
            // one month before the parcel falls due.
            jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido,"
                    + " parcelado, reparcelado, datalancamento) values (?, ?, ?, ?, ?, ?, 0, ?, 'S', 'N', 'N', ?)",
                    9651L + i, entidade, exercicio, tipoCadastro, cadastroGeral + i, divida, formaCorrecao, Date.valueOf(vencimento.minusMonths(1)));
            // Parcel 1 starts with situacaolegal 0 in the open situação; the test expects the job
            // to move it to dívida ativa.
            jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento, situacaolegal,"
                    + " situacaodebito) values (?, ?, ?, ?, ?, 0, 1, ?, 0, ?)",
                    entidade, exercicio, tipoCadastro, cadastroGeral + i, divida, Date.valueOf(vencimento), situacao);
            // The parcel's only receita is TX1, worth 100 for i = 0 and 200 for i = 1.
            jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela,"
                    + " receita, valor) values (?, ?, ?, ?, ?, ?, 0, 1, 'TX1', ?)",
                    9651L + i, entidade, exercicio, tipoCadastro, cadastroGeral + i, divida, new BigDecimal(100 * (i + 1)));
        }

        FiltroGeraLivroDTO filtro = new FiltroGeraLivroDTO();
        filtro.setEntidade(entidade);
        filtro.setExercicio(exercicio);
        // The cadastro filter is a comma-separated list, here 965001,965002.
        filtro.setCadastroGeral(cadastroGeral + "," + (cadastroGeral + 1));
        filtro.setDivida(String.valueOf(divida));
        // Bounds one day either side of the parcels' due date bracket that single date.
        filtro.setDataVencimentoInicial(vencimento.minusDays(1));
        filtro.setDataVencimentoFinal(vencimento.plusDays(1));
        // Parcels due up to today are taken, which covers the ones three months old.
        filtro.setParcelasVencidasAte(LocalDate.now());

        // startJob hands back the execution while the job may still be running, so the status is
        // checked only once aguardaFim returns.
        JobExecution execucao = aguardaFim(livroDividaAtivaJobStarter.startJob(filtro));
        assertThat(execucao.getStatus()).isEqualTo(BatchStatus.COMPLETED);

        // Each debtor's parcel is dívida ativa under its own registro of the one livro: inscrições 1 and 2 on folha 1.
        List<Map<String, Object>> parcelas = jdbc.queryForList("select p.situacaolegal, p.exerciciolivro, p.livro, p.numerofolha, p.numeroinscricao, p.datadividaativa,"
                + " r.sequenciafolha, r.pessoacontribuinte, r.valororiginal, r.valorjuros, r.fundamentolegal from tribdebitoparcela p join triblivroregistro r"
                + " on r.entidade = p.entidade and r.exercicio = p.exerciciolivro and r.livro = p.livro and r.numeroinscricao = p.numeroinscricao and r.cadastrogeral = p.cadastrogeral"
                + " where p.entidade = ? and p.guiarecolhimento = ? and p.parcela = 1 and p.cadastrogeral in (?, ?) order by p.cadastrogeral",
                entidade, divida, cadastroGeral, cadastroGeral + 1);
        // The rows are ordered by cadastrogeral, so index i below is debtor i with its parcel of
        // 100·(i+1).
        assertThat(parcelas).hasSize(2);
        // Which debtor gets inscrição 1 is left open, so both inscription numbers and both folha
        // sequences are matched in any order.
        assertThat(parcelas).extracting(p -> ((Number) p.get("numeroinscricao")).longValue()).containsExactlyInAnyOrder(1L, 2L);
        assertThat(parcelas).extracting(p -> ((Number) p.get("sequenciafolha")).longValue()).containsExactlyInAnyOrder(1L, 2L);
        for (int i = 0; i < 2; i++) {
            Map<String, Object> parcela = parcelas.get(i);
            assertThat(((Number) parcela.get("situacaolegal")).intValue()).isEqualTo(SituacaoLegal.DIVIDA_ATIVA.getValue());
            assertThat(((Number) parcela.get("exerciciolivro")).longValue()).isEqualTo(exercicio);
            // Every parcel must point at the same livro number as the first row.
            assertThat(parcela.get("livro")).isEqualTo(parcelas.get(0).get("livro"));
            assertThat(((Number) parcela.get("numerofolha")).longValue()).isEqualTo(1L);
            // java.sql.Date prints as yyyy-mm-dd, like LocalDate, so comparing the text checks
            // that the dívida ativa date is today.
            assertThat(parcela.get("datadividaativa").toString()).isEqualTo(LocalDate.now().toString());
            assertThat(((Number) parcela.get("pessoacontribuinte")).longValue()).isEqualTo(pessoa + i);
            // isEqualByComparingTo ignores scale, so 100.00 from the database matches 100.
            assertThat(new BigDecimal(parcela.get("valororiginal").toString())).isEqualByComparingTo(new BigDecimal(100 * (i + 1)));
            // three whole months late at 1% a month
            assertThat(new BigDecimal(parcela.get("valorjuros").toString())).isEqualByComparingTo(new BigDecimal(3 * (i + 1)));
            // The fundamento legal text comes through unchanged from the guia.
            assertThat(parcela.get("fundamentolegal")).isEqualTo("Lei 1/2000");
            // The debt keeps a note of the inscription.
            assertThat(jdbc.queryForList("select observacao from tribdebitoobservacao where entidade = ? and cadastrogeral = ? and guiarecolhimento = ?",
                    String.class, entidade, cadastroGeral + i, divida))
                    .singleElement().asString().startsWith("Inscrito em Dívida em: ");
        }
        // Exactly two registros, one per debtor, are expected in that livro.
        Object numeroLivro = parcelas.get(0).get("livro");
        assertThat(jdbc.queryForObject("select count(*) from triblivroregistro where entidade = ? and exercicio = ? and livro = ?",
                Long.class, entidade, exercicio, numeroLivro)).isEqualTo(2L);

        // afterJob totals the livro and links it to this execution.
        Map<String, Object> livro = jdbc.queryForMap("select valortotaloriginal, job_execution_id from triblivro where entidade = ? and exercicio = ? and livro = ?",
                entidade, exercicio, numeroLivro);
        // 300.00 is the sum of the two original values, 100 + 200.
        assertThat(new BigDecimal(livro.get("valortotaloriginal").toString())).isEqualByComparingTo("300.00");
        // The livro must hold the id of the very execution this test started.
        assertThat(((Number) livro.get("job_execution_id")).longValue()).isEqualTo(execucao.getId());
    }

    /**
     * Polls every 200 ms for up to 60 seconds while the status is running. On timeout it returns
     * the execution that is still running, which then fails the COMPLETED assertion.
     */
    private JobExecution aguardaFim(JobExecution execucao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 60_000;
        // Each read goes through the explorer by id, so the status is the stored one and not the
        // one in the object the starter returned.
        JobExecution atual = jobExplorer.getJobExecution(execucao.getId());
        while (atual.getStatus().isRunning() && System.currentTimeMillis() < limite) {
            Thread.sleep(200);
            atual = jobExplorer.getJobExecution(execucao.getId());
        }
        return atual;
    }
}

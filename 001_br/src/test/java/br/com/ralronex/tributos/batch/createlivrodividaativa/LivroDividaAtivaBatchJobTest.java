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
 * The livro de dívida ativa job end to end, started as GeraLivroResource POST starts it: one overdue
 * open parcel of a constituted debt goes into a new livro as one registro, and the parcel becomes
 * dívida ativa pointing at that livro.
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
    void inscreveParcelaVencidaNumNovoLivro() throws Exception {
        long entidade = 9651, exercicio = LocalDate.now().getYear(), formaPagamento = 9651, formaCorrecao = 9651;
        long divida = 9651, cadastro = 9651, cadastroGeral = 965001, pessoa = 965001, situacao = 9651, tipoCadastro = 2;
        LocalDate vencimento = LocalDate.now().minusMonths(3).minusDays(2);

        jdbc.update("update entidade set entidadeprincipal = 'N' where entidadeprincipal = 'S'");
        jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, ?, 'S')", entidade, "Municipio Livro");
        jdbc.update("insert into exercicio (idkey, exercicio, entidade) values (?, ?, ?)", 9651L, exercicio, entidade);
        jdbc.update("insert into tribformapagamento (formapagamento, descricao, tipoformapagamento) values (?, ?, 'P')", formaPagamento, "Parcelado");
        jdbc.update("insert into parametroentidadeexercicio (idkey, modulo, parametro, valor, exercicio_idkey) values (?, '05', 'FORMAPAGTOPADRAO', ?, ?),"
                + " (?, '05', 'NUMEROREGISTROFOLHA', '50', ?)", 9651L, String.valueOf(formaPagamento), 9651L, 9652L, 9651L);
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda) values (?, ?, 'V', 'N', 'N', 'N')",
                formaCorrecao, "Vencimento");
        // 1% of juros de mora per whole month late, on the principal; no correção nor multa.
        jdbc.update("insert into tribentidadecorrecao (entidade, exercicio, sequencia, descricao, principal, sobrepormulta, multaespecial, arredondaporpartesnocalculo,"
                + " formacorrecao, juromora, mesjuros, multadias, basecorrecaomonetaria, basejuros, basemulta) values (?, ?, 1, ?, true, true, false, false, ?, ?, 'C', 'C', 'P', 'P', 'P')",
                entidade, exercicio, "Principal", formaCorrecao, BigDecimal.ONE);
        for (String indice : List.of("C", "J", "M")) {
            jdbc.update("insert into tribentidadecorrecaoindice (indice, entidade, exercicio, sequencia, noexercicio, dividaativa, juizo) values (?, ?, ?, 1, true, true, true)",
                    indice, entidade, exercicio);
        }
        jdbc.update("insert into tribreceita (id, entidade, exercicio, receita, descricao, incidecorrecao, incidejuros, incidemulta) values (?, ?, ?, 'TX1', ?, 'N', 'S', 'N')",
                9651L, entidade, exercicio, "Taxa");
        jdbc.update("insert into tribguiarecolhimento (idkey, guiarecolhimento, entidade, exercicio, descricao, tipoguiarecolhimento, fundamentolegal) values (?, ?, ?, ?, ?, 'A', ?)",
                9651L, divida, entidade, exercicio, "Taxa de licença", "Lei 1/2000");
        jdbc.update("insert into pessoa (pessoa, nome) values (?, ?)", pessoa, "Devedor Livro");
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, pessoa, exclusaologica) values (?, ?, ?, ?, 'N')",
                cadastro, tipoCadastro, cadastroGeral, pessoa);
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (?, 'Aberto', 'AB', 1), (?, 'Inscrito', 'DA', 27)",
                situacao, situacao + 1);
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido,"
                + " parcelado, reparcelado, datalancamento) values (?, ?, ?, ?, ?, ?, 0, ?, 'S', 'N', 'N', ?)",
                9651L, entidade, exercicio, tipoCadastro, cadastroGeral, divida, formaCorrecao, Date.valueOf(vencimento.minusMonths(1)));
        jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento, situacaolegal,"
                + " situacaodebito) values (?, ?, ?, ?, ?, 0, 1, ?, 0, ?)",
                entidade, exercicio, tipoCadastro, cadastroGeral, divida, Date.valueOf(vencimento), situacao);
        jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela,"
                + " receita, valor) values (?, ?, ?, ?, ?, ?, 0, 1, 'TX1', ?)",
                9651L, entidade, exercicio, tipoCadastro, cadastroGeral, divida, new BigDecimal("100.00"));

        FiltroGeraLivroDTO filtro = new FiltroGeraLivroDTO();
        filtro.setEntidade(entidade);
        filtro.setExercicio(exercicio);
        filtro.setCadastroGeral(String.valueOf(cadastroGeral));
        filtro.setDivida(String.valueOf(divida));
        filtro.setDataVencimentoInicial(vencimento.minusDays(1));
        filtro.setDataVencimentoFinal(vencimento.plusDays(1));
        filtro.setParcelasVencidasAte(LocalDate.now());

        JobExecution execucao = aguardaFim(livroDividaAtivaJobStarter.startJob(filtro));
        assertThat(execucao.getStatus()).isEqualTo(BatchStatus.COMPLETED);

        Map<String, Object> parcela = jdbc.queryForMap("select situacaolegal, exerciciolivro, livro, numerofolha, numeroinscricao, datadividaativa"
                + " from tribdebitoparcela where entidade = ? and cadastrogeral = ? and guiarecolhimento = ? and parcela = 1", entidade, cadastroGeral, divida);
        assertThat(((Number) parcela.get("situacaolegal")).intValue()).isEqualTo(SituacaoLegal.DIVIDA_ATIVA.getValue());
        assertThat(((Number) parcela.get("exerciciolivro")).longValue()).isEqualTo(exercicio);
        assertThat(parcela.get("livro")).isNotNull();
        assertThat(((Number) parcela.get("numerofolha")).longValue()).isEqualTo(1L);
        assertThat(((Number) parcela.get("numeroinscricao")).longValue()).isEqualTo(1L);
        assertThat(parcela.get("datadividaativa").toString()).isEqualTo(LocalDate.now().toString());
        // The debt keeps a note of the inscription.
        assertThat(jdbc.queryForList("select observacao from tribdebitoobservacao where entidade = ? and cadastrogeral = ? and guiarecolhimento = ?",
                String.class, entidade, cadastroGeral, divida))
                .singleElement().asString().startsWith("Inscrito em Dívida em: ");

        List<Map<String, Object>> registros = jdbc.queryForList("select sequencia, sequenciafolha, pessoacontribuinte, cadastrogeral, valororiginal, valorjuros,"
                + " fundamentolegal from triblivroregistro where entidade = ? and exercicio = ? and livro = ?", entidade, exercicio, parcela.get("livro"));
        assertThat(registros).hasSize(1);
        Map<String, Object> registro = registros.get(0);
        assertThat(((Number) registro.get("sequencia")).longValue()).isEqualTo(1L);
        assertThat(((Number) registro.get("sequenciafolha")).longValue()).isEqualTo(1L);
        assertThat(((Number) registro.get("pessoacontribuinte")).longValue()).isEqualTo(pessoa);
        assertThat(((Number) registro.get("cadastrogeral")).longValue()).isEqualTo(cadastroGeral);
        assertThat(new BigDecimal(registro.get("valororiginal").toString())).isEqualByComparingTo("100.00");
        // three whole months late at 1% a month
        assertThat(new BigDecimal(registro.get("valorjuros").toString())).isEqualByComparingTo("3.00");
        assertThat(registro.get("fundamentolegal")).isEqualTo("Lei 1/2000");

        // afterJob totals the livro and links it to this execution.
        Map<String, Object> livro = jdbc.queryForMap("select valortotaloriginal, job_execution_id from triblivro where entidade = ? and exercicio = ? and livro = ?",
                entidade, exercicio, parcela.get("livro"));
        assertThat(new BigDecimal(livro.get("valortotaloriginal").toString())).isEqualByComparingTo("100.00");
        assertThat(((Number) livro.get("job_execution_id")).longValue()).isEqualTo(execucao.getId());
    }

    private JobExecution aguardaFim(JobExecution execucao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 60_000;
        JobExecution atual = jobExplorer.getJobExecution(execucao.getId());
        while (atual.getStatus().isRunning() && System.currentTimeMillis() < limite) {
            Thread.sleep(200);
            atual = jobExplorer.getJobExecution(execucao.getId());
        }
        return atual;
    }
}

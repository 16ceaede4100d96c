package br.com.ralronex.tributos;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * One cadastro's overdue debt carried into dívida ativa through the program's endpoints, for the
 * tests of the jobs over it: its livro by POST /api/gera-livro-divida-ativa, then a CDA lot over
 * the livro's parcela whose certidões are generated.
 */
public record DividaAtivaFeita(TestRestTemplate rest, JdbcTemplate jdbc, JobExplorer jobExplorer, long entidade, long exercicio, long unico,
        long cadastroGeral, LocalDate vencimento) {

    /** An overdue open parcela of the cadastro's own dívida (no exercício), with one tributo of 100.00. */
    public void parcelaVencida() {
        jdbc.update("insert into tribguiarecolhimento (idkey, guiarecolhimento, entidade, exercicio, descricao, tipoguiarecolhimento, fundamentolegal)"
                + " values (?, ?, ?, ?, 'Taxa de licença', 'A', 'Lei 1/2000')", 387_000_000L + unico, unico, entidade, exercicio);
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (9700, 'Aberto', 'AB', 1) on conflict do nothing");
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido,"
                + " parcelado, reparcelado, datalancamento) values (?, ?, ?, 1, ?, ?, 0, ?, 'S', 'N', 'N', ?)",
                unico, entidade, exercicio, cadastroGeral, unico, 350_000_000L + unico, vencimento.minusMonths(1));
        jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento,"
                + " situacaolegal, situacaodebito) values (?, ?, 1, ?, ?, 0, 1, ?, 0, 9700)", entidade, exercicio, cadastroGeral, unico, vencimento);
        jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida,"
                + " parcela, receita, valor) values (?, ?, ?, 1, ?, ?, 0, 1, 'TX1', 100.00)", unico, entidade, exercicio, cadastroGeral, unico);
    }

    /** The cadastro's overdue parcela inscribed by POST /api/gera-livro-divida-ativa; answers the livro's number. */
    public String livro() throws Exception {
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (9701, 'Inscrito', 'DA', 27) on conflict do nothing");
        jdbc.update("insert into parametroentidadeexercicio (idkey, modulo, parametro, valor, exercicio_idkey) select ?, '05', 'NUMEROREGISTROFOLHA', '50', idkey"
                + " from exercicio e where entidade = ? and exercicio = ? and not exists (select 1 from parametroentidadeexercicio where exercicio_idkey = e.idkey"
                + " and parametro = 'NUMEROREGISTROFOLHA')", 385_000_000L + unico, entidade, exercicio);
        Map<String, Object> filtro = Map.of("entidade", entidade, "exercicio", exercicio, "cadastroGeral", String.valueOf(cadastroGeral), "divida", String.valueOf(unico),
                "dataVencimentoInicial", vencimento.minusDays(1).toString(), "dataVencimentoFinal", vencimento.plusDays(1).toString(),
                "parcelasVencidasAte", LocalDate.now().toString());
        rest.postForObject("/api/gera-livro-divida-ativa", new HttpEntity<>(filtro, Chamadas.autenticado("maria")), String.class);
        return feito("select livro, job_execution_id from triblivro where entidade = ? and filtrocadastrogeral = ? and job_execution_id is not null",
                entidade, String.valueOf(cadastroGeral));
    }

    /** The CDA's document type and the entidade tributação of the exercício, which a certidão is issued under. */
    public void tipoETributacaoDaCertidao() {
        jdbc.update("insert into tribdocumentotipo (tipodocumento, descricao) values (26, 'Certidão de dívida ativa') on conflict do nothing");
        jdbc.update("insert into tribentidadetributacao (idkey, entidade, exercicio) select ?, ?, ? where not exists"
                + " (select 1 from tribentidadetributacao where entidade = ? and exercicio = ?)", 386_000_000L + unico, entidade, exercicio, entidade, exercicio);
    }

    /** A CDA lot of the cadastro simulated by POST /api/lotes-cda/gerar-simulacao and its certidões generated; answers the lot's id. */
    public String loteComCertidoes() throws Exception {
        tipoETributacaoDaCertidao();
        HttpHeaders headers = Chamadas.autenticado("maria");
        rest.postForObject("/api/lotes-cda/gerar-simulacao", new HttpEntity<>(Map.of("tipoCadastro", 1, "cadastroGeral", String.valueOf(cadastroGeral)), headers), String.class);
        String lote = feito("select id, idjobsimulacao from triblotecda where filtro like ? and idjobsimulacao is not null", "%" + cadastroGeral + "%");
        ResponseEntity<String> certidoes = rest.postForEntity("/api/lotes-cda/" + lote + "/gerar-certidoes", new HttpEntity<>(headers), String.class);
        assertThat(certidoes.getStatusCode()).as(certidoes.getBody()).isEqualTo(HttpStatus.OK);
        return lote;
    }

    /** Waits for a row to be linked to its finished job (first column the row's key, second the job); answers the key. */
    public String feito(String sql, Object... parametros) throws InterruptedException {
        List<Map<String, Object>> linha = List.of();
        for (long limite = System.currentTimeMillis() + 60_000; linha.isEmpty() && System.currentTimeMillis() < limite; Thread.sleep(200)) {
            linha = jdbc.queryForList(sql, parametros);
        }
        assertThat(linha).as(sql).hasSize(1);
        Object[] colunas = linha.get(0).values().toArray();
        assertThat(Chamadas.aguardaFim(jobExplorer, ((Number) colunas[1]).longValue()).getStatus()).isEqualTo(BatchStatus.COMPLETED);
        return colunas[0].toString();
    }
}

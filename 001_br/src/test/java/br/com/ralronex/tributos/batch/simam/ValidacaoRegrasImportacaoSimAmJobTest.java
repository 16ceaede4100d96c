/*
 * Seeds one month's credits and estornos under clock-derived ids and asks the SIM-AM rule
 * validation to run over that exercise and competência as user contador. It then waits for the job
 * to complete and checks the recorded error codes. Only the bad rows may appear in
 * tceerrosimportacaosimam, each with its one expected code.
 */
package br.com.ralronex.tributos.batch.simam;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import br.com.ralronex.tributos.Chamadas;
import br.com.ralronex.tributos.service.ContextService;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The SIM-AM validation of a month's estornos de lançamento de crédito, started from the file
 * maintenance: a good row gives no error, a row with a short motivo gives 1324, one that skips
 * a number gives 1319, one of 0.00 gives 1323 and one that reverses a 2022 credit gives 2242.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ValidacaoRegrasImportacaoSimAmJobTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ContextService contextService;
    @Autowired
    private JobExplorer jobExplorer;

    @Test
    void gravaOsErrosDasLinhasRuinsENenhumDaBoa() throws Exception {
        // Example: unico 12345 gives ano 2445, mes 10 and base id 9,723,450, with the rows taking
        // id+1 to id+6.
        long unico = System.currentTimeMillis() % 100_000L;
        int ano = 2100 + (int) (unico % 800);
        int mes = 1 + (int) (unico % 12);
        long id = 9_600_000L + unico * 10;
        // Entity 9600 is made principal only when there is none.
        if (contextService.getEntidadePrincipal() == null) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (9600, 'Município Teste', 'S')");
        }
        Long entidade = contextService.getEntidadePrincipal();
        jdbc.update("insert into cgtipoescopolei (idtipoescopolei, descricao) values (22, 'Crédito tributário') on conflict do nothing");
        // The ato of escopo 22 is keyed by the base id, and every estorno names it in
        // cdcontroleleiato.
        jdbc.update("insert into cgato (idkey, entidade, idato, idtce, idtipoescopolei) values (?, ?, ?, ?, 22)", id, entidade, id, id);
        // Credit 7 of the test year, launched on day 1 of the month.
        jdbc.update("insert into tcelanccredito (idtcelanccredito, nrcredito, nranocredito, dtlancamento) values (?, 7, ?, ?)",
                id, ano, Date.valueOf(LocalDate.of(ano, mes, 1)));
        String estorno = "insert into tcelanccreditoest (idtcelanccreditoest, nrestorno, nranoestorno, nrcredito, nranocredito, dtestorno, cdcontroleleiato,"
                + " vlestorno, dsmotivo) values (?, ?, ?, 7, ?, ?, ?, 10.00, ?)";
        // Every estorno is dated day 2 of the same month.
        Date dia = Date.valueOf(LocalDate.of(ano, mes, 2));
        // Estorno 1 of 10.00 with a full motivo is the good row.
        jdbc.update(estorno, id + 1, 1, ano, ano, dia, id, "Lançado em duplicidade");
        jdbc.update(estorno, id + 2, 2, ano, ano, dia, id, "curto");
        // Number 4 coming after 2 leaves number 3 missing.
        jdbc.update(estorno, id + 4, 4, ano, ano, dia, id, "Lançado em duplicidade");
        // The same kind of row as estorno 5, but with a value of 0.00.
        jdbc.update(estorno.replace("10.00", "0.00"), id + 5, 5, ano, ano, dia, id, "Lançado em duplicidade");
        jdbc.update("insert into tcelanccredito (idtcelanccredito, nrcredito, nranocredito, dtlancamento) values (?, 8, 2022, ?)", id + 6, Date.valueOf("2022-05-02"));
        // Replacing "7," makes this estorno refer to credit 8 of 2022; it is number 6, so the
        // numbering after 5 stays unbroken.
        jdbc.update(estorno.replace("7,", "8,"), id + 6, 6, ano, 2022, dia, id, "Lançado em duplicidade");

        HttpHeaders headers = Chamadas.autenticado("contador");
        Long execucao = rest.postForObject("/api/manutencao-arquivo-sim-am/validar-regras-importacao?exercicio=" + ano + "&competencia=" + mes,
                new HttpEntity<>(headers), Long.class);

        assertThat(Chamadas.aguardaFim(jobExplorer, execucao).getStatus()).isEqualTo(BatchStatus.COMPLETED);
        // The range id+1 to id+6 covers every seeded estorno, so an error recorded on the good row
        // would also show up here.
        assertThat(jdbc.queryForList("select idregistro, codigoerro from tceerrosimportacaosimam where idregistro between ? and ?", id + 1, id + 6))
                .extracting(erro -> ((Number) erro.get("idregistro")).longValue(), erro -> ((Number) erro.get("codigoerro")).longValue())
                .containsExactlyInAnyOrder(tuple(id + 2, 1324L), tuple(id + 4, 1319L), tuple(id + 5, 1323L), tuple(id + 6, 2242L));
    }
}

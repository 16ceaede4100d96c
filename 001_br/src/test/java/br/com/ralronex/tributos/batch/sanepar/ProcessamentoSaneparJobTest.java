package br.com.ralronex.tributos.batch.sanepar;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.Chamadas;
import br.com.ralronex.tributos.service.ContextService;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The Sanepar processing of a write-off file, started by POST /api/baixas-sanepar/{id}/processar:
 * the validated item is processed and saved with the situation its debt generation reached (here
 * the year has no Sanepar configuration); an item not yet validated is not read.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProcessamentoSaneparJobTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ContextService contextService;
    @Autowired
    private JobExplorer jobExplorer;

    @Test
    void processaOItemValidadoDaBaixa() throws Exception {
        long baixa = 9_800_000L + System.currentTimeMillis() % 100_000L;
        int ano = 2200 + (int) (baixa % 700);
        if (contextService.getEntidadePrincipal() == null) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (9800, 'Município Teste', 'S')");
        }
        jdbc.update("insert into tribtipobaixasanepar (id, descricao) values (9800, 'Tarifa de lixo') on conflict do nothing");
        jdbc.update("insert into tribbaixasanepar (id, idtipobaixasanepar, datalancamento, usuario) values (?, 9800, ?, 'maria')", baixa, Date.valueOf(LocalDate.of(ano, 3, 10)));
        String item = "insert into tribbaixasaneparitem (id, idbaixasanepar, linha, matricula, valor, situacao) values (?, ?, ?, 1234, 25.00, ?)";
        jdbc.update(item, baixa * 10 + 1, baixa, 1, "VALIDADO");
        jdbc.update(item, baixa * 10 + 2, baixa, 2, "IMPORTADO");

        HttpHeaders headers = Chamadas.autenticado("maria");
        Long id = rest.postForObject("/api/baixas-sanepar/" + baixa + "/processar", new HttpEntity<>(headers), Long.class);
        JobExecution execucao = Chamadas.aguardaFim(jobExplorer, id);

        assertThat(execucao.getStatus()).isEqualTo(BatchStatus.COMPLETED);
        assertThat(jdbc.queryForMap("select situacao, mensagem from tribbaixasaneparitem where id = ?", baixa * 10 + 1))
                .containsEntry("situacao", "ERRO_GERACAO_DEBITO")
                .containsEntry("mensagem", String.format("Erro ao gerar débito. Erro: Não foi encontrada configuração Sanepar da entidade %d para o exercício %d.",
                        contextService.getEntidadePrincipal(), ano));
        assertThat(jdbc.queryForObject("select situacao from tribbaixasaneparitem where id = ?", String.class, baixa * 10 + 2)).isEqualTo("IMPORTADO");
    }
}

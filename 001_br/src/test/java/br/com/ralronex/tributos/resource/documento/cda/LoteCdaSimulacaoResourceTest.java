/*
 * Drives CDA lot simulation through POST /api/lotes-cda/gerar-simulacao and the batch job it
 * starts. The first test inserts a cemitério cadastro with its pessoa and one debt with two
 * overdue parcels, then asks for a simulation. It waits for the job through the lot row's
 * idjobsimulacao and checks the summary, the single item with its pessoa, and the per-parcel
 * details. The second test asks for a cadastro with no debt and expects a 400 with no lot row.
 * Keys are offset from the clock so runs can share a database, and both tests rely on
 * entidadePrincipal to find or create the principal town.
 */
package br.com.ralronex.tributos.resource.documento.cda;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.Chamadas;
import br.com.ralronex.tributos.domain.TipoCadastro;

import java.math.BigDecimal;
import java.net.BindException;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;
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
 * A CDA lot simulated as POST /api/lotes-cda/gerar-simulacao starts it: the job groups the open
 * dívida ativa parcels of one cadastro into one CDA item with the juros of each parcel, and the
 * lot ends as SIMULACAO_GERADA. A filter that matches no debt is refused before any lot is saved.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LoteCdaSimulacaoResourceTest {

    /**
     * Base path of the lot endpoints; gerar-simulacao and {id}/resumo are appended to it.
     */
    private static final String PATH = "/api/lotes-cda";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private JobExplorer jobExplorer;

    @BeforeAll
    static void servidorDeLogin() throws Exception {
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in of the start steps already answers on that port
        }
    }

    private HttpHeaders autenticado() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // Tokens carry usuario_aise 4321, which the summary later reports as the lot's user.
        headers.setBearerAuth(TokenIssuer.issue("maria", Map.of("usuario_aise", "4321")));
        return headers;
    }

    @Test
    void simulaUmaCdaPorCadastroComJurosDeCadaParcela() throws Exception {
        // unico is below 100,000,000, so each offset below (300M, 310M, 320M, …) gives its own
        // range: unico 5 gives cadastroGeral 300000005 and pessoa 310000005.
        long unico = System.currentTimeMillis() % 100_000_000L;
        long cadastroGeral = 300_000_000L + unico, pessoa = 310_000_000L + unico;
        long entidade = entidadePrincipal(), exercicio = LocalDate.now().getYear();
        // Debt number 88 is used as the guiarecolhimento of the debt and of both parcels.
        long tipoCadastro = TipoCadastro.CEMITERIO.getValue(), divida = 88, situacao = 320_000_000L + unico;
        Chamadas.preparaAcrescimos(jdbc, entidade, exercicio, unico);

        jdbc.update("insert into pessoa (pessoa, nome, cnpj_cpf) values (?, ?, ?)", pessoa, "Contribuinte CDA", "52998224725");
        // A cemitério cadastro answers for its own pessoa.
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, pessoa, exclusaologica) values (?, ?, ?, ?, 'N')",
                330_000_000L + unico, tipoCadastro, cadastroGeral, pessoa);
        // A per-run "Aberto" situation of type 1 is shared by both parcels.
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (?, 'Aberto', 'AB', 1)", situacao);
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido,"
                + " parcelado, reparcelado, datalancamento) values (?, ?, ?, ?, ?, ?, 0, ?, 'S', 'N', 'N', ?)",
                340_000_000L + unico, entidade, exercicio, tipoCadastro, cadastroGeral, divida, 350_000_000L + unico,
                Date.valueOf(LocalDate.now().minusMonths(5)));
        // Two parcels in dívida ativa: 100.00 three whole months late and 50.00 two whole months late.
        parcela(entidade, exercicio, tipoCadastro, cadastroGeral, divida, 1, LocalDate.now().minusMonths(3).minusDays(2), situacao,
                360_000_000L + unico, new BigDecimal("100.00"));
        // The receita ids 360M+unico and 370M+unico make the detail rows sort as parcel 1, then
        // parcel 2.
        parcela(entidade, exercicio, tipoCadastro, cadastroGeral, divida, 2, LocalDate.now().minusMonths(2).minusDays(2), situacao,
                370_000_000L + unico, new BigDecimal("50.00"));

        HttpHeaders headers = autenticado();
        // cadastroGeral is sent as a string, while tipoCadastro stays a number.
        Map<String, Object> geracao = Map.of("tipoCadastro", tipoCadastro, "cadastroGeral", String.valueOf(cadastroGeral));
        ResponseEntity<String> criado = rest.exchange(PATH + "/gerar-simulacao", HttpMethod.POST, new HttpEntity<>(geracao, headers), String.class);
        // The endpoint answers 201 once the lot exists; the job keeps running after the response.
        assertThat(criado.getStatusCode()).isEqualTo(HttpStatus.CREATED);

        // The filter text saved on the lot contains the cadastro number, and queryForObject
        // requires exactly one such lot.
        long idLote = jdbc.queryForObject("select id from triblotecda where filtro like ?", Long.class, "%" + cadastroGeral + "%");
        JobExecution execucao = aguardaFim(idLote);
        assertThat(execucao.getStatus()).isEqualTo(BatchStatus.COMPLETED);

        Map<?, ?> resumo = rest.exchange(PATH + "/" + idLote + "/resumo", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
        assertThat(resumo.get("situacao")).isEqualTo("SIMULACAO_GERADA");
        assertThat(resumo.get("usuario")).isEqualTo("4321");
        // Both parcels share one cadastro, so the lot holds one CDA.
        assertThat(((Number) resumo.get("totalCdas")).longValue()).isEqualTo(1L);
        // The job id on the lot must be the same execution that aguardaFim found.
        assertThat(((Number) resumo.get("idJobSimulacao")).longValue()).isEqualTo(execucao.getId());
        // 100.00 + 3% of juros and 50.00 + 2% of juros
        assertThat(new BigDecimal(resumo.get("valorTotal").toString())).isEqualByComparingTo("154.00");

        // One CDA for the cadastro, numbered 1, owed by the cadastro's pessoa, whose CPF is valid.
        List<Map<String, Object>> itens = jdbc.queryForList("select i.id, i.sequencia, c.cadastrogeral from triblotecdaitem i"
                + " join tribcadastrogeral c on c.idkey = i.tribcadastrogeral_idkey where i.idlotecda = ?", idLote);
        // One item per cadastro, even with two parcels.
        assertThat(itens).hasSize(1);
        assertThat(((Number) itens.get(0).get("sequencia")).longValue()).isEqualTo(1L);
        assertThat(((Number) itens.get(0).get("cadastrogeral")).longValue()).isEqualTo(cadastroGeral);
        List<Map<String, Object>> pessoas = jdbc.queryForList("select idpessoa, valido from triblotecdaitempessoa where idlotecdaitem = ?",
                itens.get(0).get("id"));
        assertThat(pessoas).hasSize(1);
        assertThat(((Number) pessoas.get(0).get("idpessoa")).longValue()).isEqualTo(pessoa);
        assertThat(pessoas.get(0).get("valido")).isEqualTo(Boolean.TRUE);

        List<Map<String, Object>> detalhes = jdbc.queryForList("select d.iddebitoparcelareceita, d.valor, d.valorjuros, d.valormulta, d.valorcorrecao"
                + " from triblotecdaitemdetalhe d join triblotecdaitem i on i.id = d.idlotecdaitem where i.idlotecda = ? order by d.iddebitoparcelareceita", idLote);
        // One detail row per parcel receita, ordered by receita id.
        assertThat(detalhes).hasSize(2);
        // 100.00 three whole months late at 1% a month gives 3.00.
        assertDetalhe(detalhes.get(0), 360_000_000L + unico, "100.00", "3.00");
        // 50.00 two whole months late gives 1.00; 100.00 + 3.00 + 50.00 + 1.00 is the 154.00 total
        // above.
        assertDetalhe(detalhes.get(1), 370_000_000L + unico, "50.00", "1.00");
    }

    @Test
    void filtroSemDebitoRecusaSemCriarLote() throws Exception {
        // Same clock offset scheme, but in the 390M range and with no debt inserted for this
        // cadastro.
        long cadastroSemDebito = 390_000_000L + System.currentTimeMillis() % 100_000_000L;
        // Only makes sure a principal town exists; the value it returns is not needed here.
        entidadePrincipal();
        Map<String, Object> geracao = Map.of("tipoCadastro", TipoCadastro.CEMITERIO.getValue(), "cadastroGeral", String.valueOf(cadastroSemDebito));

        ResponseEntity<String> resposta = rest.exchange(PATH + "/gerar-simulacao", HttpMethod.POST, new HttpEntity<>(geracao, autenticado()), String.class);

        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // The refusal message travels in the 400 body.
        assertThat(resposta.getBody()).contains("Não foi encontrado nenhum débito para gerar uma certidão de dívida ativa");
        // Zero lots with this filter shows that validation runs before any lot is saved.
        assertThat(jdbc.queryForObject("select count(*) from triblotecda where filtro like ?", Long.class, "%" + cadastroSemDebito + "%"))
                .isZero();
    }

    /**
     * Checks one detail row: its receita id, principal and juros as given, and multa and correção
     * at zero, since no rule for them is set up.
     */
    private static void assertDetalhe(Map<String, Object> detalhe, long idParcelaTributo, String valor, String juros) {
        assertThat(((Number) detalhe.get("iddebitoparcelareceita")).longValue()).isEqualTo(idParcelaTributo);
        assertThat((BigDecimal) detalhe.get("valor")).isEqualByComparingTo(valor);
        assertThat((BigDecimal) detalhe.get("valorjuros")).isEqualByComparingTo(juros);
        assertThat((BigDecimal) detalhe.get("valormulta")).isEqualByComparingTo("0");
        assertThat((BigDecimal) detalhe.get("valorcorrecao")).isEqualByComparingTo("0");
    }

    /**
     * Reuses the first principal town found; only when none exists does it insert town 9301 as
     * principal.
     */
    private long entidadePrincipal() {
        List<Long> principal = jdbc.queryForList("select entidade from entidade where entidadeprincipal = 'S'", Long.class);
        if (!principal.isEmpty()) {
            return principal.get(0);
        }
        jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, ?, 'S')", 9_301L, "Município Teste");
        return 9_301L;
    }

    private void parcela(long entidade, long exercicio, long tipoCadastro, long cadastroGeral, long divida, int parcela, LocalDate vencimento,
            long situacao, long idParcelaTributo, BigDecimal valor) {
        // The parcel is keyed by town, year, cadastro type and number, guia, subdívida 0 and
        // parcel number; the receita row below repeats these keys so the job can join them.
        jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento, situacaolegal,"
                + " situacaodebito) values (?, ?, ?, ?, ?, 0, ?, ?, 1, ?)",
                entidade, exercicio, tipoCadastro, cadastroGeral, divida, parcela, Date.valueOf(vencimento), situacao);
        // Each parcel gets one TX1 receita holding its whole value under the given id.
        jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela,"
                + " receita, valor) values (?, ?, ?, ?, ?, ?, 0, ?, 'TX1', ?)",
                idParcelaTributo, entidade, exercicio, tipoCadastro, cadastroGeral, divida, parcela, valor);
    }

    /** The listener links the job execution to the lot before the step runs; waits for it to end. */
    private JobExecution aguardaFim(long idLote) throws InterruptedException {
        // Polls for at most 60 seconds.
        long limite = System.currentTimeMillis() + 60_000;
        JobExecution atual = null;
        while (System.currentTimeMillis() < limite) {
            // The column stays null until the listener has linked the job, so an empty result
            // means "not started yet".
            List<Long> job = jdbc.queryForList("select idjobsimulacao from triblotecda where id = ? and idjobsimulacao is not null", Long.class, idLote);
            if (!job.isEmpty()) {
                atual = jobExplorer.getJobExecution(job.get(0));
                // Returns as soon as the execution has stopped, whatever its status.
                if (!atual.isRunning()) {
                    return atual;
                }
            }
            Thread.sleep(200);
        }
        // After the time limit this is null if the job was never linked, or the last execution
        // read while it was still running; the caller's status check then fails.
        return atual;
    }
}

/*
 * Tests a single entity's bank-return payment flow through verification, write-off, discount and
 * payment adjustment. dadosComuns writes the shared reference data once per class; the per-class
 * lifecycle lets it run as an instance method with injected beans. Each test then builds its
 * boletos and return lines with boleto and sequenciaComBoleto. Verification calls the service
 * directly inside a transaction, while the write-off and discount jobs are started over HTTP and
 * awaited through the batch job tables. Each test uses its own lot and boleto numbers, so the
 * shared rows allow the tests to run in any order.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.dto.pagamento.BaixaAutomaticaDetalheDTO;
import br.com.ralronex.tributos.service.ProcessaPagamentoLoteService;

import java.math.BigDecimal;
import java.net.BindException;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.signin.TokenIssuer;

/**
 * A bank return lot: its sequence is verified against the boleto, then the baixa automática job started over HTTP pays
 * the parcel and closes the lot; boletos paid short stay BOLETO_PAGO_A_MENOR and are not paid until the discount job
 * grants them a discount, after which the baixa automática pays them all and closes their lot.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PagamentoLoteBaixaAutomaticaTest {

    /**
     * ENTIDADE, EXERCICIO and DIVIDA key every seeded row, and EXERCICIO follows the current year.
     */
    private static final long ENTIDADE = 9301, EXERCICIO = LocalDate.now().getYear(), TIPO_CADASTRO = 2, DIVIDA = 93;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private ProcessaPagamentoLoteService processaPagamentoLoteService;

    @Autowired
    private TransactionTemplate transacao;

    @BeforeAll
    static void servidorDeLogin() throws Exception {
        // A BindException means the port is already held, and the tests go on with that server.
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in of the start steps already answers on that port
        }
    }

    private HttpEntity<Void> autenticado() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // Every HTTP call in the class uses this subject with usuario_aise 1234, the same code
        // seeded as a usuario row below.
        headers.setBearerAuth(TokenIssuer.issue("caixa-baixa", Map.of("usuario_aise", "1234")));
        return new HttpEntity<>(headers);
    }

    @BeforeAll
    void dadosComuns() {
        // These are the message kinds the tests assert: 13 on import, 11 after verification, 2
        // when paid, 19 when paid short, 20 when a discount is granted and 21 when paid with a
        // discount. Only 19 allows granting a discount and paying short.
        jdbc.update("insert into tribtipomensagem (tipomensagem, descricao, classificacao, permiteconcederdesconto, permitecorrecaonossonumero, permitepagoamenor)"
                + " values (1, 'Erro', 'E', 'N', 'N', 'N'), (2, 'Pago', 'P', 'N', 'N', 'N'), (11, 'Validado', 'V', 'N', 'N', 'N'),"
                + " (13, 'Importado', 'I', 'N', 'N', 'N'), (19, 'Pago a menor', 'E', 'S', 'N', 'S'), (20, 'Desconto concedido', 'D', 'N', 'N', 'N'),"
                + " (21, 'Pago com desconto', 'P', 'N', 'N', 'N') on conflict do nothing");
        // Every seeded parcel starts in 9301, the open situation (kind 1); 9302 is the paid one
        // (kind 2), as read through situacaoParcela.
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (9301, 'Aberto', 'AB', 1), (9302, 'Pago', 'PG', 2)");
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda) values (9301, 'Vencimento', 'V', 'N', 'N', 'N')");
        jdbc.update("insert into tribguiarecolhimento (idkey, guiarecolhimento, entidade, exercicio, descricao) values (9301, ?, ?, ?, 'Taxa')", DIVIDA, ENTIDADE, EXERCICIO);
        jdbc.update("insert into banco (banco, descricao) values (9301, 'Banco Teste')");
        jdbc.update("insert into contabancaria (id, entidade, contabancaria, descricao) values (9301, ?, 1, 'Conta arrecadação')", ENTIDADE);
        // The convênio has zero value tolerance, zero percentage tolerance and a zero maximum
        // discount. The lot-2 lines paying 90.00 are checked against these limits.
        jdbc.update("insert into tribconvenio (id, entidade, convenio, descricao, banco, contabancaria, tipocodigobarras, maximadiferencavalor, maximadiferencapercentual,"
                + " descontomaximopermitido) values (9301, ?, 9301, 'Convenio', 9301, 1, 1, 0, 0, 0)", ENTIDADE);
        jdbc.update("insert into tribmodelobloqueto (modelobloqueto, entidade, descricao, idconvenio) values (9301, ?, 'Modelo', 9301)", ENTIDADE);
        jdbc.update("insert into pessoa (pessoa, nome) values (9301, 'Contribuinte')");
        // The discount job takes the motivo de dedução of pagamentos a menor from the principal entity's parameters.
        jdbc.update("update entidade set entidadeprincipal = 'N' where entidadeprincipal = 'S'");
        // This insert runs after every other principal flag is cleared, so this entity becomes the
        // only principal one.
        jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, 'Municipio Baixa', 'S')", ENTIDADE);
        jdbc.update("insert into exercicio (idkey, exercicio, entidade) values (9301, ?, ?)", EXERCICIO, ENTIDADE);
        jdbc.update("insert into tribtipodeducao (tipodeducao, descricao) values (9301, 'Desconto') on conflict do nothing");
        jdbc.update("insert into tribmotivodesconto (motivodesconto, descricao, entidade, exercicio, tipodeducao) values (9301, 'Pago a menor', ?, ?, 9301)", ENTIDADE, EXERCICIO);
        // Links parameter MOTIVODESCONTOPAGOMENOR of module 05 to motivo 9301 through exercise row
        // 9301, which is why granted lines later show motivodesconto 9301.
        jdbc.update("insert into parametroentidadeexercicio (idkey, modulo, parametro, valor, exercicio_idkey) values (9301, '05', 'MOTIVODESCONTOPAGOMENOR', '9301', 9301)");
        jdbc.update("insert into usuario (usuario, nome) values ('1234', 'Caixa') on conflict do nothing");
        // Lots the program makes (the acerto's manual lot) are numbered apart from the lots written here.
        jdbc.execute("create sequence if not exists s05lote_9301_" + EXERCICIO + " start 100");
    }

    /** A cadastro with one open parcel of 100.00 and a boleto due next month over it. */
    private void boleto(long n) {
        // Boleto n uses 930000 + n as cadastro, debt id, receita id, boleto key and boleto number,
        // and NN plus that value as nosso número: boleto 5 is cadastro 930005 with nosso número
        // NN930005. Because these keys repeat, each n can be used only once per class run.
        long cadastro = 930000 + n;
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, exclusaologica, pessoa) values (?, ?, ?, 'N', 9301)", cadastro, TIPO_CADASTRO, cadastro);
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido,"
                + " parcelado, reparcelado, datalancamento) values (?, ?, ?, ?, ?, ?, 0, 9301, 'S', 'N', 'N', ?)",
                cadastro, ENTIDADE, EXERCICIO, TIPO_CADASTRO, cadastro, DIVIDA, Date.valueOf(LocalDate.now()));
        jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento, situacaolegal,"
                + " situacaodebito) values (?, ?, ?, ?, ?, 0, 1, ?, 0, 9301)", ENTIDADE, EXERCICIO, TIPO_CADASTRO, cadastro, DIVIDA, Date.valueOf(LocalDate.now().plusMonths(1)));
        jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela,"
                + " receita, valor) values (?, ?, ?, ?, ?, ?, 0, 1, 'TX1', 100.00)", cadastro, ENTIDADE, EXERCICIO, TIPO_CADASTRO, cadastro, DIVIDA);
        // The boleto carries 100.00 of principal and nothing else. It is due with the parcel next
        // month and is not yet paid.
        jdbc.update("insert into tribbloqueto (idkey, entidade, exerciciobloqueto, bloqueto, pessoa, tipocadastro, cadastrogeral, modelobloqueto, nossonumero, datavencimento,"
                + " dataemissao, valorprincipal, valorjuros, valormulta, valorcorrecao, valordesconto, pago) values (?, ?, ?, ?, 9301, ?, ?, 9301, ?, ?, ?, 100.00, 0, 0, 0, 0, 'N')",
                cadastro, ENTIDADE, EXERCICIO, cadastro, TIPO_CADASTRO, cadastro, "NN" + cadastro, Date.valueOf(LocalDate.now().plusMonths(1)), Date.valueOf(LocalDate.now()));
        // Ties the boleto to the parcel's receita row, both keyed by the cadastro number, with the
        // full 100.00 as principal.
        jdbc.update("insert into tribbloquetodebito (entidade, exerciciobloqueto, bloqueto, iddebitoparcelareceita, valorprincipal, valorjuros, valormulta, valorcorrecao,"
                + " valordescontoprincipal, valordescontojuros, valordescontomulta, valordescontocorrecao) values (?, ?, ?, ?, 100.00, 0, 0, 0, 0, 0, 0, 0)", ENTIDADE, EXERCICIO, cadastro, cadastro);
    }

    /** Boleto n, paid valorPago as a sequence of the lot (made with its first sequence). */
    private void sequenciaComBoleto(long lote, long sequencia, long n, String valorPago) {
        boleto(n);
        // The lot row is written only for sequence 1, so the first call for a lot must pass
        // sequence 1 before any other sequence.
        if (sequencia == 1) {
            jdbc.update("insert into tribpagamentolote (entidade, exercicio, lote, datalote, datamovimento, datacredito, situacaolote, tipoarquivo, banco, convenio, contabancaria)"
                    + " values (?, ?, ?, ?, ?, ?, 'A', 2, 9301, 9301, 1)", ENTIDADE, EXERCICIO, lote, Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()));
        }
        // The line starts as imported (situacao I, message 13) with valor 0 and only valorpago
        // set. Its nosso número matches boleto n's.
        jdbc.update("insert into tribbaixaautomaticadetalhe (entidade, exercicio, lote, sequenciaarquivo, situacao, tipomensagem, nossonumero, datapagamento, datacredito,"
                + " valor, valorpago, alterado, descontoconcedido, autorizadopagoamenor) values (?, ?, ?, ?, 'I', 13, ?, ?, ?, 0, ?, false, false, false)",
                ENTIDADE, EXERCICIO, lote, sequencia, "NN" + (930000 + n), Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()), new BigDecimal(valorPago));
    }

    /** As the verification task runs it: in one transaction. */
    private List<BaixaAutomaticaDetalheDTO> verificarLote(long lote) {
        // transacao.execute returns whatever the callback returns, here the verified lines.
        return transacao.execute(status -> processaPagamentoLoteService.verificarLote(ENTIDADE, EXERCICIO, lote));
    }

    private String situacaoLote(long lote) {
        return jdbc.queryForObject("select situacaolote from tribpagamentolote where entidade = ? and exercicio = ? and lote = ?", String.class, ENTIDADE, EXERCICIO, lote);
    }

    /** The kind of the parcel's situation: 1 open, 2 paid. */
    private long situacaoParcela(long n) {
        // The parcel is looked up by cadastrogeral alone, relying on each seeded cadastro having
        // one parcel.
        return jdbc.queryForObject("select s.tiposituacaoparcela from tribdebitoparcela p join tribsituacaoparcela s on s.situacaoparcela = p.situacaodebito"
                + " where p.cadastrogeral = ?", Long.class, 930000 + n);
    }

    /** POST .../{acao} of the lot (baixar or conceder-desconto) starts its job; waits for that run to complete. */
    private void executarEEsperar(String acao, long lote) throws Exception {
        // Lists only finished runs (end_time set) whose 'lote' parameter equals the lot, oldest
        // first by execution id.
        String execucoes = "select e.status from trib_job_execution e join trib_job_execution_params p on p.job_execution_id = e.job_execution_id"
                + " where p.key_name = 'lote' and p.long_val = ? and e.end_time is not null order by e.job_execution_id";
        // Counting before the POST lets the wait tell the new run from earlier runs of the same
        // lot. For example, the second baixar of lot 2 finds 2 earlier runs (baixar and
        // conceder-desconto) and waits for a third.
        int antes = jdbc.queryForList(execucoes, String.class, lote).size();
        assertThat(rest.exchange("/api/pagamento-lotes/{e}/{x}/{l}/" + acao, HttpMethod.POST, autenticado(), String.class, ENTIDADE, EXERCICIO, lote)
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        // Waits at most 100 × 200 ms, about 20 seconds. The entry at index antes is the first run
        // to finish after the POST, and it must be COMPLETED.
        for (int i = 0; i < 100; i++) {
            List<String> status = jdbc.queryForList(execucoes, String.class, lote);
            if (status.size() > antes) {
                assertThat(status.get(antes)).isEqualTo("COMPLETED");
                return;
            }
            Thread.sleep(200);
        }
        // Reached only when no new finished run appears in time.
        throw new AssertionError(acao + " não terminou");
    }

    @Test
    void verificaEBaixaOLoteEFechaOLote() throws Exception {
        // Lot 1 holds one full 100.00 payment of boleto 1; lot 2 holds boletos 2 to 4 at sequences
        // 1 to 3, each paid 90.00.
        sequenciaComBoleto(1, 1, 1, "100.00");
        for (int n = 2; n <= 4; n++) {
            sequenciaComBoleto(2, n - 1, n, "90.00");
        }

        List<BaixaAutomaticaDetalheDTO> verificado = verificarLote(1);
        // The query leaves out the exercise and relies on lot 1 having a single line for the
        // entity.
        assertThat(jdbc.queryForObject("select tipomensagem from tribbaixaautomaticadetalhe where lote = 1 and entidade = ?", Long.class, ENTIDADE)).isEqualTo(11L);
        // Verification returns only the single line of lot 1.
        assertThat(verificado).hasSize(1);

        executarEEsperar("baixar", 1);
        assertThat(situacaoParcela(1)).isEqualTo(2L);
        assertThat(jdbc.queryForObject("select pago from tribbloqueto where idkey = ?", String.class, 930001L)).isEqualTo("S");
        assertThat(jdbc.queryForObject("select tipomensagem from tribbaixaautomaticadetalhe where lote = 1 and entidade = ?", Long.class, ENTIDADE)).isEqualTo(2L);
        // Exactly one payment row is written for lot 1, matching its single line.
        assertThat(jdbc.queryForObject("select count(*) from tribpagamento where entidade = ? and lote = 1", Long.class, ENTIDADE)).isEqualTo(1L);
        assertThat(situacaoLote(1)).isEqualTo("F");

        // each line paid 90.00 of 100.00 with no tolerance on the convênio and no motivo de dedução: not written off
        verificarLote(2);
        assertThat(jdbc.queryForList("select tipomensagem from tribbaixaautomaticadetalhe where lote = 2 and entidade = ?", Long.class, ENTIDADE)).containsOnly(19L);
        // The message of sequence 1 must mention the shortfall, 100.00 − 90.00 = 10.
        assertThat(jdbc.queryForObject("select mensagem from tribbaixaautomaticadetalhe where lote = 2 and sequenciaarquivo = 1 and entidade = ?", String.class, ENTIDADE)).contains("10");
        executarEEsperar("baixar", 2);
        // Only boleto 2 is sampled here: its parcel stays open and the lot stays A, because none
        // of the lines can be written off yet.
        assertThat(situacaoParcela(2)).isEqualTo(1L);
        assertThat(situacaoLote(2)).isEqualTo("A");

        // the discount job grants the parametrized motivo to the three lines, and the write-off then pays them all and closes the lot
        executarEEsperar("conceder-desconto", 2);
        // Each value joins situacao D, message 20 and motivo 9301 into D209301, one for each of
        // the three lines.
        assertThat(jdbc.queryForList("select situacao || tipomensagem || motivodesconto from tribbaixaautomaticadetalhe where lote = 2 and entidade = ?",
                String.class, ENTIDADE)).containsExactly("D209301", "D209301", "D209301");
        executarEEsperar("baixar", 2);
        // A second baixar of the same lot now pays all three discounted lines, each marked 21.
        assertThat(jdbc.queryForList("select tipomensagem from tribbaixaautomaticadetalhe where lote = 2 and entidade = ?", Long.class, ENTIDADE)).containsOnly(21L);
        for (int n = 2; n <= 4; n++) {
            assertThat(situacaoParcela(n)).isEqualTo(2L);
        }
        // Three payment rows are written, one for each of boletos 2 to 4.
        assertThat(jdbc.queryForObject("select count(*) from tribpagamento where entidade = ? and lote = 2", Long.class, ENTIDADE)).isEqualTo(3L);
        assertThat(situacaoLote(2)).isEqualTo("F");
    }

    /** PUT /api/baixa-automatica-detalhes/verificar-sequencia of a line already paid is refused, and the line stays paid. */
    @Test
    void verificacaoDeSequenciaPagaRecusada() throws Exception {
        sequenciaComBoleto(4, 1, 7, "100.00");
        // The line is forced to the paid situation P with message 2, as if already written off,
        // without running the job.
        jdbc.update("update tribbaixaautomaticadetalhe set situacao = 'P', tipomensagem = 2 where entidade = ? and lote = 4", ENTIDADE);
        // The request names the line by its key fields: entity, exercise, lot 4 and sequence 1.
        Map<String, Object> sequencia = Map.of("entidade", ENTIDADE, "exercicio", EXERCICIO, "lote", 4, "sequenciaArquivo", 1);

        ResponseEntity<String> resposta = rest.exchange("/api/baixa-automatica-detalhes/verificar-sequencia", HttpMethod.PUT,
                new HttpEntity<>(sequencia, autenticado().getHeaders()), String.class);

        // A 400 alone is not enough: the line must also be left as it was, P2.
        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(jdbc.queryForObject("select situacao || tipomensagem from tribbaixaautomaticadetalhe where entidade = ? and lote = 4", String.class, ENTIDADE))
                .isEqualTo("P2");
    }

    /**
     * POST /api/acerto-pagamento moves the payment of boleto 5 (lot 3) to boleto 6; POST .../estornar reverses the acerto:
     * the new payment is reversed and the origin payment reabilitated.
     */
    @Test
    void estornaOAcertoDePagamento() throws Exception {
        // Boleto 5 is paid through lot 3 by the same verification and write-off path used for lot
        // 1.
        sequenciaComBoleto(3, 1, 5, "100.00");
        verificarLote(3);
        executarEEsperar("baixar", 3);
        // queryForMap expects exactly one row, here the single payment of lot 3.
        Map<String, Object> origem = jdbc.queryForMap("select exerciciopagamento, pagamento from tribpagamento where entidade = ? and lote = 3", ENTIDADE);
        // Boleto 6 is created open and unpaid, as the target of the adjustment.
        boleto(6);

        HttpHeaders headers = autenticado().getHeaders();
        // The adjustment names the origin payment by its exercise and number and lists the target
        // boletos by id; 930006 is boleto 6's key.
        Map<String, Object> acerto = Map.of("entidade", ENTIDADE, "exercicio", origem.get("exerciciopagamento"), "convenio", 9301,
                "pagamentoOrigem", origem.get("pagamento"), "boletos", List.of(Map.of("id", 930006)));
        ResponseEntity<Map> feito = rest.exchange("/api/acerto-pagamento", HttpMethod.POST, new HttpEntity<>(acerto, headers), Map.class);
        assertThat(feito.getStatusCode()).as(String.valueOf(feito.getBody())).isEqualTo(HttpStatus.OK);
        // After the move, boleto 5's parcel is open again and boleto 6's is paid.
        assertThat(situacaoParcela(5)).isEqualTo(1L);
        assertThat(situacaoParcela(6)).isEqualTo(2L);

        // The adjustment id comes from the acertoPgto field of the adjustment's response.
        ResponseEntity<String> estorno = rest.exchange("/api/acerto-pagamento/{id}/estornar", HttpMethod.POST, new HttpEntity<>(headers), String.class,
                feito.getBody().get("acertoPgto"));
        assertThat(estorno.getStatusCode()).as(estorno.getBody()).isEqualTo(HttpStatus.OK);
        // the origin payment's reversal is reabilitated and its parcel paid again; the new payment is reversed, not reabilitated
        long id = ((Number) feito.getBody().get("acertoPgto")).longValue();
        // The %1$s placeholder becomes origem or novo, which joins the reversal row to the item's
        // origin or new payment columns, so one query serves both checks.
        String reabilitado = "select e.reabilitado from tribestornopagamento e join tribacertopagamentoitem i on i.entidade = e.entidade"
                + " and i.exerciciopagamento%1$s = e.exerciciopagamento and i.pagamento%1$s = e.pagamento where i.idacertopagamento = ?";
        // containsExactly also requires exactly one reversal row on each side.
        assertThat(jdbc.queryForList(String.format(reabilitado, "origem"), Boolean.class, id)).containsExactly(true);
        assertThat(jdbc.queryForList(String.format(reabilitado, "novo"), Boolean.class, id)).containsExactly(false);
        assertThat(situacaoParcela(5)).isEqualTo(2L);
        assertThat(situacaoParcela(6)).isEqualTo(1L);
        // The adjustment itself must end marked estornado S.
        assertThat(jdbc.queryForObject("select estornado from tribacertopagamento where idacertopagamento = ?", String.class, id)).isEqualTo("S");
    }
}

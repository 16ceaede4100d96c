/*
 * Drives instalment plans end to end through /api/parcelamentos and /api/atualizacao-monetaria
 * over debts that the helpers write straight into the database. debito() seeds reference rows and
 * a fresh cadastro with one open 650.00 parcel. parametro() saves an instalment parameter through
 * JPA, and simulacao() builds the request body. Each test then simulates, generates and reads the
 * plan back, or reverses and restores it, or updates it monetarily. After each step it checks both
 * the HTTP answers and the rows through JDBC. parametro() looks up forma de pagamento 9601, which
 * debito() inserts, so each test calls debito() first.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.domain.parcelamento.FormaCobrancaJurosParcelamento;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamento;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamentoEntrada;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamentoEntradaId;
import br.com.ralronex.tributos.repository.FormaPagamentoRepository;
import br.com.ralronex.tributos.repository.parcelamento.ParamParcelamentoRepository;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Instalment plans through /api/parcelamentos, with the AISE web services (their stand-in, started
 * here on a free port over this database) working on the debts in the database: the debts open
 * for instalments, the simulation checked against the instalment parameter, the plan generated
 * and read back, and its reversal simulated, done (alone and in bulk) and undone.
 */
class ParcelamentoSimulacaoAiseTest extends AiseStandInTest {

    /**
     * The three situation ids are the keys of the tribsituacaoparcela rows that debito() inserts.
     * Assertions compare situacaodebito values against them.
     */
    private static final long ENTIDADE = 9601, ABERTO = 9601, PARCELADO = 9602, CANCELADO = 9603;

    /**
     * Used only by parametro(), which saves the parameter entity with its entradas instead of
     * writing rows by hand.
     */
    @Autowired
    private ParamParcelamentoRepository paramParcelamentoRepository;
    @Autowired
    private FormaPagamentoRepository formaPagamentoRepository;

    /**
     * Expands {placeholders} from variaveis in order and authenticates as "maria". corpo may be
     * null for GETs. A non-200 answer fails with the path and body in the message, so callers get
     * the body directly.
     */
    private <T> T chamar(HttpMethod metodo, String caminho, Object corpo, Class<T> tipo, Object... variaveis) throws Exception {
        ResponseEntity<T> resposta = rest.exchange("/api/parcelamentos" + caminho, metodo, new HttpEntity<>(corpo, autenticado("maria")), tipo, variaveis);
        assertThat(resposta.getStatusCode()).as(caminho + ": " + resposta.getBody()).isEqualTo(HttpStatus.OK);
        return resposta.getBody();
    }

    @Test
    void planoGeradoDosDebitosDoBancoELidoDeVolta() throws Exception {
        // A fresh cadastro per test keeps each test's parcels apart in the shared database.
        long cadastroGeral = debito();
        Long parametro = parametro(12L);
        List<Map<String, Object>> passiveis = chamar(HttpMethod.GET, "/debitos-passiveis-parcelamento?tipoCadastro=1&cadastroGeral={c}&dataCorrecao={d}"
                + "&idParametroParcelamento={p}", null, List.class, cadastroGeral, LocalDate.now(), parametro);
        // valordebito is 600.00 + 30.00 + 12.00 + 8.00 = 650.00 from the single receita row; v()
        // normalises the JSON number to two decimals.
        assertThat(passiveis).singleElement().satisfies(debito -> assertThat(v(debito.get("valordebito"))).isEqualTo("650.00"));
        Map<String, Object> simulacao = simulacao(parametro, cadastroGeral, 3);

        Map<String, Object> simulado = chamar(HttpMethod.POST, "/simular", simulacao, Map.class);

        // 600.00 + 30.00 + 12.00 + 8.00 = 650.00 in three: the cent left over goes to the first.
        assertThat(v(simulado.get("valorTotal")) + " " + v(simulado.get("valorDemaisParcelas"))).isEqualTo("650.00 216.66");
        // Due dates start at dataEntrada (today + 10 days, set in simulacao) and step one month
        // each.
        LocalDate entrada = LocalDate.now().plusDays(10);
        // 650.00 / 3 gives 216.66 for each later parcel. The first gets 650.00 − 2 × 216.66 =
        // 216.68.
        assertThat((List<Map<String, Object>>) simulado.get("debitosParcelaTributoParcelamento"))
                .extracting(parcela -> parcela.get("dataVencimento") + " " + v(parcela.get("valorTotal")))
                .containsExactly(entrada + " 216.68", entrada.plusMonths(1) + " 216.66", entrada.plusMonths(2) + " 216.66");
        // The same mutable map is reused with 13 parcels, above the maximum of 12 given to
        // parametro(12L).
        simulacao.put("numeroParcelas", 13);
        ResponseEntity<Map> recusada = rest.exchange("/api/parcelamentos/simular", HttpMethod.POST, new HttpEntity<>(simulacao, autenticado("maria")), Map.class);
        assertThat(recusada.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(recusada.getBody().get("message")).isEqualTo("Número de parcelas informado 13 é superior ao máximo permitido 12.");

        // The simulation answer itself is posted as the body that generates the plan.
        long id = ((Number) chamar(HttpMethod.POST, "/gerar", simulado, Map.class).get("idParcelamento")).longValue();

        // Ordered by subdivida then parcela, the debt's original parcel comes first and is
        // expected PARCELADO, followed by the plan's three ABERTO parcels.
        assertThat(jdbc.queryForList("select situacaodebito from tribdebitoparcela where cadastrogeral = ? order by subdivida, parcela", Long.class, cadastroGeral))
                .containsExactly(PARCELADO, ABERTO, ABERTO, ABERTO);
        // After generation the list is still one entry long but must differ from the one before.
        assertThat(chamar(HttpMethod.GET, "/debitos-passiveis-parcelamento?tipoCadastro=1&cadastroGeral={c}&dataCorrecao={d}&idParametroParcelamento={p}",
                null, List.class, cadastroGeral, LocalDate.now(), parametro)).hasSize(1).isNotEqualTo(passiveis);
        Map<String, Object> resumo = chamar(HttpMethod.GET, "/{id}/resumo", null, Map.class, id);
        assertThat((List<?>) resumo.get("debitosOrigem")).hasSize(1);
        assertThat((List<Map<String, Object>>) chamar(HttpMethod.GET, "/{id}/novo", null, List.class, id)).singleElement()
                .satisfies(novo -> assertThat(v(novo.get("valorAVista"))).isEqualTo("650.00"));
        assertThat((List<Map<String, Object>>) chamar(HttpMethod.GET, "/{id}/parcelas", null, List.class, id))
                .extracting(parcela -> parcela.get("parcela") + " " + v(parcela.get("valorTotal")) + " " + parcela.get("aberto"))
                .containsExactly("1 216.68 true", "2 216.66 true", "3 216.66 true");
        // The only compatible plan expected is the plan itself.
        assertThat((List<Map<String, Object>>) chamar(HttpMethod.GET, "/{id}/parcelamentos-compativeis", null, List.class, id))
                .extracting(plano -> ((Number) plano.get("idparcelamento")).longValue()).containsExactly(id);
        Map<String, Object> contrato = Map.of("parcelamentos", List.of(Map.of("idparcelamento", id)));
        // Both contract calls take the list-of-plans body built above; three parcels are still
        // open because none was paid.
        assertThat(chamar(HttpMethod.POST, "/numero-parcelas-boleto", contrato, Map.class)).containsEntry("quantidadeparcelaaberta", 3);
        assertThat(v(chamar(HttpMethod.POST, "/simular-quitar-contrato", contrato, Map.class).get("valortotal"))).isEqualTo("650.00");
        assertThat(texto(chamar(HttpMethod.GET, "/{id}/imprimir-carne", null, byte[].class, id))).contains("Parcela 3", "216.66");
        // "Relatório 9601" comes from the report columns that parametro() sets through JDBC.
        assertThat(texto(chamar(HttpMethod.GET, "/{id}/imprimir-contrato", null, byte[].class, id))).contains("Relatório 9601", "tp.IdParcelamento = " + id);
    }

    @Test
    void estornoSimuladoFeitoSozinhoEEmLoteEDesfeito() throws Exception {
        long cadastroGeral = debito();
        Long parametro = parametro(12L);
        // Simulates two parcels and generates the plan from that answer in one expression.
        long id = ((Number) chamar(HttpMethod.POST, "/gerar", chamar(HttpMethod.POST, "/simular", simulacao(parametro, cadastroGeral, 2), Map.class), Map.class)
                .get("idParcelamento")).longValue();
        // The same request body serves the simulation, the single reversal and the bulk reversal.
        Map<String, Object> pedido = Map.of("idparcelamento", id, "motivo", "Pedido do contribuinte", "usuario", "maria");

        Map<String, Object> simulacao = chamar(HttpMethod.POST, "/simular-estorno", pedido, Map.class);
        assertThat(v(simulacao.get("valorTotalOrigem")) + " " + v(simulacao.get("valorTotalParcelamento"))).isEqualTo("650.00 650.00");

        long estorno = ((Number) chamar(HttpMethod.POST, "/estornar", pedido, Map.class).get("idestornoparcelamento")).longValue();
        // Expected: plan estornado "S", the original parcel back to ABERTO, and the plan's two
        // parcels CANCELADO.
        assertThat(situacoes(cadastroGeral)).containsExactly("S", ABERTO, CANCELADO, CANCELADO);
        // Reversing an already reversed plan is expected to answer 500, not 400.
        assertThat(rest.exchange("/api/parcelamentos/estornar", HttpMethod.POST, new HttpEntity<>(pedido, autenticado("maria")), String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

        chamar(HttpMethod.POST, "/estornos/{e}/desfazer", null, Void.class, estorno);
        // Undoing restores every state of the generated plan: "N", PARCELADO, then two ABERTO.
        assertThat(situacoes(cadastroGeral)).containsExactly("N", PARCELADO, ABERTO, ABERTO);
        assertThat(jdbc.queryForObject("select desfeito from tribestornoparcelamento where idestornoparcelamento = ?", Boolean.class, estorno)).isTrue();

        // The bulk endpoint takes a list of requests and answers one result per request, here one.
        assertThat((List<Map<String, Object>>) chamar(HttpMethod.POST, "/estornar-em-lote", List.of(pedido), List.class))
                .singleElement().satisfies(feito -> assertThat(feito.get("mensagem")).asString().endsWith("estornado; 1 débito(s) devolvido(s)."));
        assertThat(situacoes(cadastroGeral)).containsExactly("S", ABERTO, CANCELADO, CANCELADO);
        // Two reversal records are expected: the undone one (true) and the bulk one (false).
        assertThat((List<Map<String, Object>>) chamar(HttpMethod.GET, "/{id}/estornos", null, List.class, id))
                .extracting(feito -> feito.get("usuario") + " " + feito.get("desfeito")).containsExactlyInAnyOrder("maria true", "maria false");
    }

    @Test
    void atualizacaoMonetariaDeDoisPlanosPelosIndicesDoParametro() throws Exception {
        // The parameter's forma de correção: a percentage index of 1% and 2% in the two months after the plans.
        long forma = 700_000_000L + System.nanoTime() % 100_000_000L;
        // Month anchor: the index values below fall on the first day of the next two months.
        LocalDate mes = LocalDate.now().withDayOfMonth(1);
        // The same generated number keys the correction form, the index and the composed index.
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda)"
                + " values (?, 'Mensal', 'V', 'N', 'N', 'N')", forma);
        jdbc.update("insert into indicecorrecao (indicecorrecao, descricao, periodocorrecao, formacalculo) values (?, 'Percentual', 'M', 'P')", forma);
        // The composed index starts a year back, so it covers both index dates.
        jdbc.update("insert into indicecomposto (indicecomposto, formacorrecao, indicecorrecao, datainicial) values (?, ?, ?, ?)", forma, forma, forma, Date.valueOf(mes.minusYears(1)));
        // The two values are applied in sequence. A factor of 1.01 × 1.02 = 1.0302 is what the
        // expected rows below reflect.
        jdbc.update("insert into valorindice (indicecorrecao, data, valor) values (?, ?, 1.00), (?, ?, 2.00)",
                forma, Date.valueOf(mes.plusMonths(1)), forma, Date.valueOf(mes.plusMonths(2)));
        List<Long> cadastros = List.of(debito(), debito());
        Long parametro = parametro(12L);
        // Points the parameter at the new correction form through JDBC after saving it.
        jdbc.update("update tribparamparcelamento set formacorrecao = ? where idparametroparcelamento = ?", forma, parametro);
        // The per-run observation is the filter the listing at the end uses to find only this
        // run's updates.
        String observacao = "Reajuste-" + forma;
        List<Long> reajustes = new ArrayList<>();
        for (int plano = 0; plano < 2; plano++) {
            Object id = chamar(HttpMethod.POST, "/gerar", chamar(HttpMethod.POST, "/simular", simulacao(parametro, cadastros.get(plano), 2), Map.class), Map.class)
                    .get("idParcelamento");
            // The update is asked for the month of the second index value, so both values apply.
            ResponseEntity<Map> reajuste = rest.exchange("/api/atualizacao-monetaria/gerar-atualizacao", HttpMethod.POST, new HttpEntity<>(Map.of("ano", mes.plusMonths(2).getYear(),
                    "mes", mes.plusMonths(2).getMonthValue(), "idparcelamento", id, "observacao", observacao), autenticado("maria")), Map.class);
            assertThat(reajuste.getStatusCode()).as(String.valueOf(reajuste.getBody())).isEqualTo(HttpStatus.OK);
            // Each instalment is 325.00 = 300.00 + 15.00 + 6.00 + 4.00. 300.00 × 1.0302 = 309.06,
            // 15.00 × 1.0302 = 15.453 → 15.45, and 325.00 × 0.0302 = 9.815 → 9.81. Two rows, one
            // per instalment.
            reajustes.add(((Number) reajuste.getBody().get("idreajsute")).longValue());
            // each instalment of 325.00 (300.00 + 15.00 + 6.00 + 4.00) brought up by 1.01 x 1.02
            assertThat(jdbc.queryForList("select i.valor || ' ' || i.valorjuros || ' ' || i.valororiginal || ' ' || i.valoratualizacao || ' ' || r.valor"
                    + " from tribdebitoparcelarecreajuste i join tribdebitoparcelareceita r on r.iddebitoparcelareceita = i.iddebitoparcelareceita"
                    + " where i.idreajuste = ?", String.class, reajustes.get(plano))).containsExactly("309.06 15.45 325.00 9.81 309.06", "309.06 15.45 325.00 9.81 309.06");
        }

        // The test expects every listed update under user "tributos", not the "maria" of the
        // token.
        ResponseEntity<Map> lista = rest.exchange("/api/atualizacao-monetaria?search=observacao=={o}", HttpMethod.GET, new HttpEntity<>(autenticado("maria")), Map.class, observacao);
        assertThat((List<Map<String, Object>>) lista.getBody().get("content")).extracting(reajuste -> ((Number) reajuste.get("id")).longValue() + " " + reajuste.get("usuario"))
                .containsExactlyInAnyOrderElementsOf(reajustes.stream().map(id -> id + " tributos").collect(java.util.stream.Collectors.toList()));
        // Plan −1 does not exist; the test expects a 400 whose message carries "404" and the
        // not-found text.
        ResponseEntity<Map> desconhecido = rest.exchange("/api/atualizacao-monetaria/gerar-atualizacao", HttpMethod.POST,
                new HttpEntity<>(Map.of("ano", mes.getYear(), "mes", mes.getMonthValue(), "idparcelamento", -1), autenticado("maria")), Map.class);
        assertThat(desconhecido.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(desconhecido.getBody().get("message")).asString().contains("404", "Parcelamento -1 não encontrado.");
    }

    /** The plan's estornado flag, then the situation of each parcel, the debt's parcel first. */
    private List<Object> situacoes(long cadastroGeral) {
        // estornado comes first as a String, then the parcel situations as Longs, which is why the
        // list is List<Object>.
        List<Object> situacoes = new ArrayList<>(jdbc.queryForList("select estornado from tribparcelamento where cadastrogeral = ?", String.class, cadastroGeral));
        situacoes.addAll(jdbc.queryForList("select situacaodebito from tribdebitoparcela where cadastrogeral = ? order by subdivida, parcela", Long.class, cadastroGeral));
        return situacoes;
    }

    /**
     * setScale(2) has no rounding mode: "650" becomes "650.00", but a value with more than two
     * significant decimals would throw ArithmeticException.
     */
    private static String v(Object valor) {
        return new BigDecimal(String.valueOf(valor)).setScale(2).toPlainString();
    }

    /**
     * try-with-resources closes the PDDocument once its text is extracted.
     */
    private static String texto(byte[] pdf) throws Exception {
        try (PDDocument documento = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(documento);
        }
    }

    /**
     * The town's reference rows, and a cadastro of its own with a debt of 650.00 (600.00 + 30.00
     * interest + 12.00 fine + 8.00 correction) in one open parcel; answers the cadastro.
     */
    private long debito() {
        // Ranges from 700,000,000 to 799,999,999 for non-negative nanoTime; the same number serves
        // as idkey, cadastrogeral and iddebito.
        long cadastro = 700_000_000L + System.nanoTime() % 100_000_000L;
        // "on conflict do nothing" lets every call reinsert the shared reference rows without
        // failing on duplicates.
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (?, 'Aberto', 'AB', 1),"
                + " (?, 'Parcelado', 'PA', 28), (?, 'Parcelamento cancelado', 'PC', 29) on conflict do nothing", ABERTO, PARCELADO, CANCELADO);
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda)"
                + " values (9601, 'Vencimento', 'V', 'N', 'N', 'N') on conflict do nothing");
        jdbc.update("insert into pessoa (pessoa, nome) values (9601, 'Requerente') on conflict do nothing");
        jdbc.update("insert into tribformapagamento (formapagamento, descricao, tipoformapagamento) values (9601, 'Restante', 'R') on conflict do nothing");
        jdbc.update("insert into relatorio (modulo, tiporelatorio, relatorio, descricao) values ('05', 'S', 9601, 'Contrato') on conflict do nothing");
        // Inserts the carnê parameter only if no row for it exists yet, leaving an existing value
        // as is.
        jdbc.update("insert into parametrogeral (idkey, modulo, parametro, valor) select 9601, '05', 'GERACAO_CARNEPARCELAMENTO_OXY', 'N'"
                + " where not exists (select 1 from parametrogeral where modulo = '05' and parametro = 'GERACAO_CARNEPARCELAMENTO_OXY')");
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, exclusaologica, pessoa) values (?, 1, ?, 'N', 9601)", cadastro, cadastro);
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido,"
                + " parcelado, reparcelado, datalancamento) values (?, ?, 2024, 1, ?, 5, 0, 9601, 'S', 'N', 'N', ?)", cadastro, ENTIDADE, cadastro, Date.valueOf("2024-02-01"));
        // Parcel 1 of subdivida 0, due four months ago and ABERTO, is the one the plans take over.
        jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento, situacaolegal,"
                + " situacaodebito) values (?, 2024, 1, ?, 5, 0, 1, ?, 0, ?)", ENTIDADE, cadastro, Date.valueOf(LocalDate.now().minusMonths(4)), ABERTO);
        // The four amounts 600.00, 30.00, 12.00 and 8.00 make up the 650.00 every test expects.
        jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela,"
                + " receita, valor, valorjuros, valormulta, valorcorrecao, valordesconto) values (?, ?, 2024, 1, ?, 5, 0, 1, '1001', 600.00, 30.00, 12.00, 8.00, 0)",
                cadastro, ENTIDADE, cadastro);
        return cadastro;
    }

    private Long parametro(long maximoParcelas) {
        ParamParcelamento parametro = new ParamParcelamento();
        parametro.setDescricao("Parcelamento de teste");
        // A filter of "1=1" admits every debt.
        parametro.setFiltroDebito("1=1");
        parametro.setNumeroParcela(maximoParcelas);
        parametro.setEntradaValorIgual(Boolean.FALSE);
        parametro.setTipoJurosFinanciamento(FormaCobrancaJurosParcelamento.TAXA_UNICA);
        // orElseThrow fails here unless debito() has already inserted forma de pagamento 9601.
        parametro.setFormaPagamento(formaPagamentoRepository.findById(9601L).orElseThrow());
        ParamParcelamentoEntradaId id = new ParamParcelamentoEntradaId();
        id.setParametroParcelamento(parametro);
        id.setEntrada(1L);
        // One entrada numbered 1, which matches "entrada" = 1 in simulacao().
        ParamParcelamentoEntrada entrada = new ParamParcelamentoEntrada();
        entrada.setId(id);
        parametro.getEntradas().add(entrada);
        Long idParametro = paramParcelamentoRepository.save(parametro).getId();
        // Report columns set by JDBC after the save; the contract print shows relatório 9601.
        jdbc.update("update tribparamparcelamento set tiporelatorio = 'S', relatorio = 9601 where idparametroparcelamento = ?", idParametro);
        return idParametro;
    }

    /**
     * Returns a mutable HashMap so a test can change numeroParcelas. totalSelecionado is the
     * 650.00 of debito(), and debitos lists the cadastro itself.
     */
    private static Map<String, Object> simulacao(Long idParametro, long cadastroGeral, int parcelas) {
        Map<String, Object> simulacao = new HashMap<>();
        simulacao.put("tipoCadastro", 1);
        simulacao.put("cadastroGeral", cadastroGeral);
        simulacao.put("tipo", "P");
        simulacao.put("idParametroParcelamento", idParametro);
        simulacao.put("dataCorrecao", LocalDate.now().toString());
        simulacao.put("dataEntrada", LocalDate.now().plusDays(10).toString());
        simulacao.put("numeroParcelas", parcelas);
        simulacao.put("entrada", 1);
        simulacao.put("requerente", 9601);
        simulacao.put("debitos", List.of(cadastroGeral));
        simulacao.put("totalSelecionado", 650.00);
        return simulacao;
    }
}

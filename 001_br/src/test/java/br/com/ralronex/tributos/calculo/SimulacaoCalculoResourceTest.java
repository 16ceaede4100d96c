/*
 * Boots the application on a random port, plus a second application of outside servers for the
 * whole class, and drives the calculation endpoints with a bearer token issued for user maria.
 * Each test seeds its own rows with clock-derived ids and posts requests. It then polls either the
 * resumo endpoint or the calculo table until the background job leaves a transitional situação,
 * and checks the responses and rows with SQL. The carnê test shares the headers field through
 * entra and chama, and registers general parameters through parametro so that retiraParametros
 * deletes them after each test. preparaExercicio seeds the 2092 exercise only once per database.
 */
package br.com.ralronex.tributos.calculo;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.service.ContextService;

import java.math.BigDecimal;
import java.net.BindException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.servers.OutsideServersApplication;
import stubs.signin.TokenIssuer;

/**
 * A simulation of IPTU started over HTTP (POST /api/calculo): the simulation job compiles the
 * tributo's formula into a janino script and runs it for the two filtered imobiliário cadastros.
 * The formula reads cadastro.areatotalconstruida in a required line, so the cadastro with an area
 * gets its value and the one with area 0 gets the required-line inconsistency.
 * <p>
 * Then one calculation over three cadastros taken through the endpoints from the simulation to
 * the carnês: debts generated on the launch date sent with the simulation, a print lot of the
 * cadastros with debts, carnês of a DAM convênio with the cadastro that has no pessoa marked ERRO
 * and the other two made, one carnê deleted and made again on a Sicredi convênio, and a due-date
 * change that the Sicredi stand-in carries out. Also the correction index answering its own JSON.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SimulacaoCalculoResourceTest {

    private static final String PATH = "/api/calculo";
    /**
     * Exercise of the simulation test, kept apart from EXERCICIO_CARNES so the two tests use
     * different guia and exercise rows.
     */
    private static final long EXERCICIO = 2091L;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ContextService contextService;

    private static final long EXERCICIO_CARNES = 2092L;
    /**
     * Outside servers started once for the class; conveniosicredi reads their port to build the
     * bank URLs.
     */
    private static ConfigurableApplicationContext servidores;

    /**
     * Set by entra and sent by chama, so entra has to run before any call to chama.
     */
    private HttpHeaders headers;
    /**
     * Idkeys of the parametrogeral rows this test added, deleted after each test.
     */
    private final List<Long> parametrosDoTeste = new ArrayList<>();

    @BeforeAll
    static void iniciaServidoresExternos() {
        // Port 0 lets the server pick any free port.
        servidores = new SpringApplicationBuilder(OutsideServersApplication.class).run("--server.port=0", "--server.address=localhost");
    }

    @AfterAll
    static void paraServidoresExternos() {
        servidores.close();
    }

    /**
     * The token carries the claim usuario_aise 1234, which the calculation later reports as its
     * usuario.
     */
    private void entra() throws Exception {
        servidorDeLogin();
        headers = new HttpHeaders();
        headers.setBearerAuth(TokenIssuer.issue("maria", Map.of("usuario_aise", "1234")));
    }

    /** Right before the first request, which is when the adapter reads the realm's document. */
    private static void servidorDeLogin() throws Exception {
        // A BindException means the port is already held, so a repeated call in the same run
        // carries on without error.
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in of the start steps already answers on that port
        }
    }

    @Test
    void simulaFormulaSobreCampoDoCadastroELinhaObrigatoriaZeradaViraInconsistencia() throws Exception {
        // unico is the clock in ms mod 100 million. Example: 12,345,678 gives dívida, tributo and
        // calculo tributo id 512,345,678, and cadastros 324,691,356 and 324,691,357.
        long unico = System.currentTimeMillis() % 100_000_000L;
        long idDivida = 500_000_000L + unico, idTributo = idDivida, idCalculoTributo = idDivida;
        long cadastroComArea = 300_000_000L + unico * 2, cadastroSemArea = cadastroComArea + 1;

        if (contextService.getEntidadePrincipal() == null) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, ?, 'S')", 9_002L, "Município Teste");
        }
        long entidade = contextService.getEntidadePrincipal();
        // Guia number 1, of tipo I, for imobiliário cadastros (tipocadastro 1), with all minimums
        // set to zero.
        jdbc.update("insert into tribguiarecolhimento (idkey, entidade, exercicio, guiarecolhimento, descricao, tipoguiarecolhimento, tipocadastro,"
                + " constituido, permitelancarvalorzero, verificaformapagamentodiferenciada, valorminimodebito, valorminimoparcela, numerominimoparcela)"
                + " values (?, ?, ?, ?, ?, 'I', 1, 'N', 'N', 'N', 0, 0, 0)", idDivida, entidade, EXERCICIO, 1L, "IPTU");
        jdbc.update("insert into tribreceita (id, entidade, exercicio, receita, descricao) values (?, ?, ?, ?, ?)",
                idTributo, entidade, EXERCICIO, "IPTU", "Imposto predial");
        // identificadorresultado names the script line whose value becomes the cadastro's result,
        // here valor.
        jdbc.update("insert into calculotributo (id, entidade, exercicio, tipo, iddivida, idtributo, identificadorresultado, salvaaliquotacalculo)"
                + " values (?, ?, ?, 'GERAL', ?, ?, 'valor', false)", idCalculoTributo, entidade, EXERCICIO, idDivida, idTributo);
        // Line area is obrigatória; its value is twice the built area.
        jdbc.update("insert into calculotributoscript (id, identificador, tipo, expressao, obrigatorio, idcalculotributo) values (?, 'area', 'EXPRESSAO', ?, true, ?)",
                idCalculoTributo, "cadastro.areatotalconstruida * 2", idCalculoTributo);
        // valor adds the area and faixa lines by their identifiers.
        jdbc.update("insert into calculotributoscript (id, identificador, tipo, expressao, obrigatorio, idcalculotributo) values (?, 'valor', 'EXPRESSAO', ?, false, ?)",
                idCalculoTributo + 1, "#area + #faixa", idCalculoTributo);
        // Three comparisons joined by "e" and "ou": true for the area 150.5, so the faixa is 10.
        jdbc.update("insert into calculotributoscript (id, identificador, tipo, expressao, expressaoverdadeira, expressaofalsa, obrigatorio, idcalculotributo)"
                + " values (?, 'faixa', 'CONDICIONAL', ?, '10', '20', false, ?)", idCalculoTributo + 2,
                "cadastro.areatotalconstruida = 150.5 e cadastro.areatotalconstruida > 100 ou cadastro.areatotalconstruida = 0", idCalculoTributo);
        // Areas are given as unscaled values with scale 1: 1505 becomes 150.5 and 0 becomes 0.0.
        for (long[] cadastro : new long[][] {{cadastroComArea, 1505}, {cadastroSemArea, 0}}) {
            jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, exclusaologica) values (?, 1, ?, 'N')", cadastro[0], cadastro[0]);
            jdbc.update("insert into tribcadastroimobiliario (tribcadastrogeral_idkey, areatotalconstruida) values (?, ?)",
                    cadastro[0], BigDecimal.valueOf(cadastro[1], 1));
        }

        servidorDeLogin();
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(TokenIssuer.issue("maria", Map.of("usuario_aise", "1234")));
        // The cadastro filter is a range of the two numbers; being unique per run, it also finds
        // the calculo row further down.
        String filtro = cadastroComArea + "-" + cadastroSemArea;
        Map<String, Object> simulacao = Map.of("ano", EXERCICIO, "tipoDivida", "I", "dividas", List.of(idDivida),
                "tipo", "GERAL", "filtroCadastro", filtro);
        ResponseEntity<String> criada = rest.exchange(PATH, HttpMethod.POST, new HttpEntity<>(simulacao, headers), String.class);
        // The response body is shown in the message if the status is not OK.
        assertThat(criada.getStatusCode()).as(criada.getBody()).isEqualTo(HttpStatus.OK);

        Long idCalculo = jdbc.queryForObject("select id from calculo where filtrocadastro = ?", Long.class, filtro);
        Map<String, Object> resumo = aguardaFimDaSimulacao(idCalculo, headers);
        assertThat(resumo.get("situacao")).isEqualTo("SIMULACAO_GERADA");
        // The usuario is the usuario_aise claim of the token, not the login name.
        assertThat(resumo.get("usuario")).isEqualTo("1234");
        assertThat(((Number) resumo.get("totalCadastros")).longValue()).isEqualTo(2L);
        assertThat(((Number) resumo.get("totalCadastrosComInconsistencia")).longValue()).isEqualTo(1L);
        // 150.5 * 2 + 10
        assertThat(new BigDecimal(resumo.get("totalCalculado").toString())).isEqualByComparingTo("311");

        // The rows come in the content of a page; the one with area is picked by its number, not
        // by position.
        ResponseEntity<Map> cadastros = rest.exchange(PATH + "/" + idCalculo + "/cadastros?sort=id", HttpMethod.GET,
                new HttpEntity<>(headers), Map.class);
        List<Map<String, Object>> linhas = (List<Map<String, Object>>) cadastros.getBody().get("content");
        assertThat(linhas).hasSize(2);
        Map<String, Object> comArea = linhas.stream()
                .filter(linha -> ((Number) linha.get("cadastroGeral")).longValue() == cadastroComArea).findFirst().orElseThrow();
        assertThat(new BigDecimal(comArea.get("valorTotal").toString())).isEqualByComparingTo("311");
        assertThat(comArea.get("possuiInconsistencia")).isEqualTo(false);

        // inconsistentes=true keeps only the cadastros that have an inconsistency.
        ResponseEntity<Map> inconsistentes = rest.exchange(PATH + "/" + idCalculo + "/cadastros?inconsistentes=true", HttpMethod.GET,
                new HttpEntity<>(headers), Map.class);
        List<Map<String, Object>> semArea = (List<Map<String, Object>>) inconsistentes.getBody().get("content");
        assertThat(semArea).hasSize(1);
        assertThat(((Number) semArea.get(0).get("cadastroGeral")).longValue()).isEqualTo(cadastroSemArea);
        // The inconsistent cadastro carries a total of zero.
        assertThat(new BigDecimal(semArea.get(0).get("valorTotal").toString())).isEqualByComparingTo("0");
        assertThat((List<String>) semArea.get(0).get("inconsistencias")).containsExactly("Linha area é obrigatória.");
    }

    /**
     * Sleeps 200 ms before each read of the resumo and stops once its situação is no longer
     * GERANDO_SIMULACAO or after 60 seconds. Either way it returns the last resumo it read.
     */
    private Map<String, Object> aguardaFimDaSimulacao(Long idCalculo, HttpHeaders headers) throws InterruptedException {
        long limite = System.currentTimeMillis() + 60_000;
        Map<String, Object> resumo;
        do {
            Thread.sleep(200);
            resumo = rest.exchange(PATH + "/" + idCalculo + "/resumo", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
        } while ("GERANDO_SIMULACAO".equals(resumo.get("situacao")) && System.currentTimeMillis() < limite);
        return resumo;
    }

    @Test
    void calculoGeraDebitosLoteECarnesMarcandoErroSoNoCadastroSemPessoaEExcluiCarne() throws Exception {
        // % and * bind left to right, so u is 800 million plus three times the clock mod 10
        // million. Example: 1,234,567 gives 803,703,701, and the step of 3 leaves u, u+1 and u+2
        // to this run.
        long u = 800_000_000L + System.currentTimeMillis() % 10_000_000L * 3;
        long entidade = preparaExercicio();
        // Parcel 1 falls due a month from today and parcel 2 a month after that.
        LocalDate vencimento = LocalDate.now().plusMonths(1);
        jdbc.update("insert into tribguiarecolhimento (idkey, entidade, exercicio, guiarecolhimento, descricao, tipoguiarecolhimento, tipocadastro,"
                + " constituido, permitelancarvalorzero, verificaformapagamentodiferenciada, valorminimodebito, valorminimoparcela, numerominimoparcela)"
                + " values (?, ?, ?, ?, 'IPTU', 'I', 1, 'N', 'N', 'N', 0, 0, 0)", u, entidade, EXERCICIO_CARNES, u);
        // Grupo de vencimento 1 splits the guia into 2 parcels, whose dates are set on the next
        // statement.
        jdbc.update("insert into tribguiarecolhimentogrupovenc (guiarecolhimento, entidade, exercicio, grupovencimento, numeroparcelas) values (?, ?, ?, 1, 2)",
                u, entidade, EXERCICIO_CARNES);
        jdbc.update("insert into tribguiagrupovencparcela (guiarecolhimento, entidade, exercicio, grupovencimento, parcela, datapagamento)"
                + " values (?, ?, ?, 1, 1, ?), (?, ?, ?, 1, 2, ?)", u, entidade, EXERCICIO_CARNES, vencimento, u, entidade, EXERCICIO_CARNES, vencimento.plusMonths(1));
        jdbc.update("insert into tribreceita (id, entidade, exercicio, receita, descricao) values (?, ?, ?, 'IPTU', 'Imposto predial')", u, entidade, EXERCICIO_CARNES);
        jdbc.update("insert into calculotributo (id, entidade, exercicio, tipo, iddivida, idtributo, identificadorresultado, salvaaliquotacalculo)"
                + " values (?, ?, ?, 'GERAL', ?, ?, 'valor', false)", u, entidade, EXERCICIO_CARNES, u, u);
        // The only script line, valor, is obrigatória and doubles the area, giving 200 for each
        // cadastro of area 100.
        jdbc.update("insert into calculotributoscript (id, identificador, tipo, expressao, obrigatorio, idcalculotributo)"
                + " values (?, 'valor', 'EXPRESSAO', 'cadastro.areatotalconstruida * 2', true, ?)", u, u);
        // One pessoa with a CPF, of tipo F.
        jdbc.update("insert into pessoa (pessoa, nome, cnpj_cpf, tipopessoa) values (?, 'Contribuinte Calculo', '52998224725', 'F')", u);
        // Cadastros u and u+1 belong to that pessoa, while u+2 gets none; its carnê is the one
        // expected to fail.
        for (long cadastro = u; cadastro < u + 3; cadastro++) {
            jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, pessoa, exclusaologica) values (?, 1, ?, ?, 'N')",
                    cadastro, cadastro, cadastro < u + 2 ? u : null);
            jdbc.update("insert into tribcadastroimobiliario (tribcadastrogeral_idkey, areatotalconstruida) values (?, 100)", cadastro);
        }
        // A convênio of DAM_NORMAL (id 1) for the one payment form of the divida.
        jdbc.update("insert into banco (banco, descricao) values (?, 'Banco DAM')", u);
        // Convênio u on bank u is reached through modelo u, which forma de pagamento u uses for
        // this guia.
        jdbc.update("insert into tribconvenio (id, entidade, convenio, descricao, banco, contabancaria, tipocodigobarras, maximadiferencavalor,"
                + " maximadiferencapercentual, descontomaximopermitido, numeroconvenio) values (?, ?, ?, 'DAM', ?, 1, 1, 0, 0, 0, '1234')", u, entidade, u, u);
        jdbc.update("insert into tribmodelobloqueto (modelobloqueto, entidade, descricao, idconvenio) values (?, ?, 'Carnê DAM', ?)", u, entidade, u);
        jdbc.update("insert into tribformapagamento (formapagamento, descricao, tipoformapagamento, ordememissao) values (?, 'Parcelado', 'P', 1)", u);
        jdbc.update("insert into tribguiarecolhimentoformapag (idkey, entidade, exercicio, guiarecolhimento, tribguiarecolhimento_idkey, formapagamento,"
                + " modelobloqueto, vencimento) values (?, ?, ?, ?, ?, ?, ?, ?)", u, entidade, EXERCICIO_CARNES, u, u, u, u, vencimento.plusMonths(1));

        entra();
        String filtro = u + "-" + (u + 2);
        // The launch date is today's, sent as text; the debts below must carry it.
        ResponseEntity<String> criada = rest.exchange("/api/calculo", HttpMethod.POST, new HttpEntity<>(Map.of("ano", EXERCICIO_CARNES, "tipoDivida", "I",
                "dividas", List.of(u), "tipo", "GERAL", "filtroCadastro", filtro, "dataLancamento", LocalDate.now().toString()), headers), String.class);
        assertThat(criada.getStatusCode()).as(criada.getBody()).isEqualTo(HttpStatus.OK);
        long idCalculo = jdbc.queryForObject("select id from calculo where filtrocadastro = ?", Long.class, filtro);
        // aguardaSituacao returns only once the calculo leaves this situação and any GERANDO_ one.
        assertThat(aguardaSituacao(idCalculo, "GERANDO_SIMULACAO")).isEqualTo("SIMULACAO_GERADA");

        // The debts take the launch date sent with the simulation.
        assertThat(chama(HttpMethod.POST, "/api/calculo/" + idCalculo + "/gerar-debito", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(aguardaSituacao(idCalculo, "SIMULACAO_GERADA")).isEqualTo("DEBITO_GERADO");
        // One debt per cadastro, so three dates are expected.
        assertThat(jdbc.queryForList("select d.datalancamento from tribdebito d join calculocadastro c on c.iddebito = d.iddebito where c.calculo = ?",
                LocalDate.class, idCalculo)).containsExactly(LocalDate.now(), LocalDate.now(), LocalDate.now());

        // A lot of up to 10 per batch takes all three cadastros that have debts.
        ResponseEntity<String> lote = chama(HttpMethod.POST, "/api/lotes-geracao", Map.of("idCalculo", idCalculo, "descricao", "Lote", "quantidadePorLote", 10));
        assertThat(lote.getStatusCode()).as(lote.getBody()).isEqualTo(HttpStatus.OK);
        // Ordered by cadastro, so itens.get(1) is the item of cadastro u+1.
        List<Long> itens = jdbc.queryForList("select i.id from calculoloteimpressaoitem i join calculocadastro c on c.id = i.idcalculocadastro"
                + " where c.calculo = ? order by c.cadastro", Long.class, idCalculo);
        assertThat(itens).hasSize(3);

        // The forms on offer are posted back unchanged as the chosen ones, and that endpoint
        // answers 204.
        List<Map<String, Object>> formas = rest.exchange("/api/calculo/" + idCalculo + "/formas-pagamento-disponiveis", HttpMethod.GET,
                new HttpEntity<>(headers), List.class).getBody();
        assertThat(chama(HttpMethod.POST, "/api/calculo/" + idCalculo + "/formas-pagamento", formas).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        // Lot generation is closed before the carnês are requested.
        assertThat(chama(HttpMethod.POST, "/api/calculo/" + idCalculo + "/finalizar-geracao-lote", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(chama(HttpMethod.POST, "/api/calculo/" + idCalculo + "/gerarCarnes", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Waits for the carnê job to leave LOTE_GERADO; the situação it returns is not checked.
        aguardaSituacao(idCalculo, "LOTE_GERADO");

        // Ordered by cadastro: u and u+1 get carnês, while u+2, which has no pessoa, gets ERRO
        // with a message that mentions pessoa.
        List<Map<String, Object>> cadastros = jdbc.queryForList("select situacaocarne, erroemissaoboleto, carne from calculocadastro where calculo = ? order by cadastro", idCalculo);
        assertThat(cadastros).extracting(c -> c.get("situacaocarne")).containsExactly("GERADO", "GERADO", "ERRO");
        assertThat((String) cadastros.get(2).get("erroemissaoboleto")).contains("pessoa");
        // DAM_NORMAL: arrecadação (8), prefeituras (1); DAM_SEGMENTO_9 would give 89.
        assertThat(jdbc.queryForList("select b.codigobarras from tribbloqueto b join tribcarnebloqueto cb on cb.idbloqueto = b.idkey"
                + " where cb.carne = ? and cb.exercicio = ?", String.class, cadastros.get(0).get("carne"), EXERCICIO_CARNES)).hasSize(2).allMatch(codigo -> codigo.startsWith("81"));

        // Deleting the carnê of u+1's item removes its tribcarne row and clears the carne of its
        // calculocadastro.
        assertThat(chama(HttpMethod.DELETE, "/api/itens-lote-impressao/" + itens.get(1) + "/excluir-carne", null).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(jdbc.queryForObject("select count(*) from tribcarne where exercicio = ? and carne = ?", Long.class, EXERCICIO_CARNES, cadastros.get(1).get("carne"))).isZero();
        assertThat(jdbc.queryForObject("select carne from calculocadastro where calculo = ? and cadastro = ?", Long.class, idCalculo, u + 1)).isNull();

        // The deleted carnê made again on a Sicredi convênio, registered at its stand-in; then the due
        // date of parcel 1 changed for every carnê: the bank and the parcel of the Sicredi one, while
        // the DAM one has no registered-bank service and keeps its date.
        jdbc.update("insert into tribmodelobloqueto (modelobloqueto, entidade, descricao, idconvenio) values (?, ?, 'Carnê Sicredi', ?)", u + 1, entidade, conveniosicredi(u, entidade));
        // Modelo u+1 runs on the Sicredi convênio, and switching the guia's forma de pagamento to
        // it makes the carnê made again go to that convênio.
        jdbc.update("update tribguiarecolhimentoformapag set modelobloqueto = ? where idkey = ?", u + 1, u);
        // Calling gerarCarnes again fills in the carnê of u+1, which the next lines wait for.
        assertThat(chama(HttpMethod.POST, "/api/calculo/" + idCalculo + "/gerarCarnes", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        String carne = "select carne from calculocadastro where calculo = ? and cadastro = ?";
        aguarda(carne, idCalculo, u + 1);
        LocalDate novoVencimento = vencimento.plusDays(10);
        // Parcel 1 of the calculation is moved ten days later.
        assertThat(chama(HttpMethod.PUT, "/api/calculo/" + idCalculo + "/alterar-vencimento",
                List.of(Map.of("parcela", 1, "vencimento", novoVencimento.toString()))).getStatusCode()).isEqualTo(HttpStatus.OK);
        // The subquery finds the cadastro's carnê. The two dates in the IN list let one query look
        // either for the new date alone or for both dates.
        String vencimentoBoleto = "select b.datavencimento from tribbloqueto b join tribcarnebloqueto cb on cb.idbloqueto = b.idkey"
                + " where cb.exercicio = ? and cb.carne = (" + carne + ") and b.datavencimento in (?, ?)";
        // The job runs in the background: wait for the new date, then the DAM carnê still has the old one.
        assertThat(aguarda(vencimentoBoleto, EXERCICIO_CARNES, idCalculo, u + 1, novoVencimento, novoVencimento)).isEqualTo(java.sql.Date.valueOf(novoVencimento));
        // The parcela of u+1 must also reach the new date.
        assertThat(aguarda("select datavencimento from tribdebitoparcela where exercicio = ? and guiarecolhimento = ? and cadastrogeral = ? and parcela = 1 and datavencimento = ?",
                EXERCICIO_CARNES, u, u + 1, novoVencimento)).isEqualTo(java.sql.Date.valueOf(novoVencimento));
        // For cadastro u, the IN list holds the old and the new date. queryForObject needs exactly
        // one row, and it must carry the old date.
        assertThat(jdbc.queryForObject(vencimentoBoleto, LocalDate.class, EXERCICIO_CARNES, idCalculo, u, vencimento, novoVencimento)).isEqualTo(vencimento);
        assertThat(jdbc.queryForObject("select datavencimento from tribdebitoparcela where exercicio = ? and guiarecolhimento = ? and cadastrogeral = ? and parcela = 1",
                LocalDate.class, EXERCICIO_CARNES, u, u)).isEqualTo(vencimento);
    }

    /** A Sicredi convênio (id 15) registering online at the stand-in, with its account, agência and CNAB 240 parameters. */
    private long conveniosicredi(long u, long entidade) {
        // The bank and its CNAB 240 parameters are added only if absent, since earlier runs may
        // have made them.
        long sicredi = 748L;
        if (jdbc.queryForObject("select count(*) from banco where banco = ?", Long.class, sicredi) == 0) {
            jdbc.update("insert into banco (banco, descricao) values (?, 'Sicredi')", sicredi);
        }
        if (jdbc.queryForObject("select count(*) from tribparametrocnab240 where banco = ?", Long.class, sicredi) == 0) {
            jdbc.update("insert into tribparametrocnab240 (idparametrocnab240, entidade, banco) values (?, ?, ?)", u, entidade, sicredi);
        }
        // The agência and conta bancária take u as key, and the convênio points to conta u.
        jdbc.update("insert into agencia (idkey, agencia, descricao, banco) values (?, '0101', 'Agência', ?)", u, sicredi);
        jdbc.update("insert into contabancaria (id, entidade, contabancaria, descricao, idagencia, conta) values (?, ?, ?, 'Conta', ?, '1')", u, entidade, u, u);
        // Convênio u+1 of bank 748 uses tipocodigobarras 15 and registraboletoonline 'S'.
        jdbc.update("insert into tribconvenio (id, entidade, convenio, descricao, banco, contabancaria, tipocodigobarras, maximadiferencavalor, maximadiferencapercentual,"
                + " descontomaximopermitido, numeroconvenio, codigoposto, codigocedente, registraboletoonline) values (?, ?, ?, 'Sicredi', ?, ?, 15, 0, 0, 0, '12345', '02', '12345', 'S')",
                u + 1, entidade, u + 1, sicredi, u);
        // The base URL is built on the outside servers' port; the login, emissão and comando de
        // instrução endpoints hang off it.
        String sicrediUrl = "http://localhost:" + ((ServletWebServerApplicationContext) servidores).getWebServer().getPort() + "/sicredi/ecomm/v1/boleto/";
        Map<String, String> parametros = Map.of("REMESSA_URL_SICREDI_LOGIN", sicrediUrl + "autenticacao", "REMESSA_URL_SICREDI_EMISSAO", sicrediUrl + "emissao",
                "REMESSA_URL_SICREDI_COM_INST", sicrediUrl + "comandoinstrucao", "CHAVEMASTERSICREDI", "chave-master");
        // Any row with the same parameter name is deleted first, so only this test's value is
        // read; parametro records the new row for removal.
        parametros.forEach((parametro, valor) -> {
            jdbc.update("delete from parametrogeral where modulo = '05' and parametro = ?", parametro);
            parametro(parametro, valor);
        });
        return u + 1;
    }

    /** Waits for the query to give a value, and gives it. */
    private Object aguarda(String sql, Object... parametros) throws InterruptedException {
        // Sleeps 300 ms before each try and reads the first column of the first row. It keeps
        // trying while there is no row or that value is null, for up to 60 seconds, then returns
        // the value or null.
        long limite = System.currentTimeMillis() + 60_000;
        List<Object> valor;
        do {
            Thread.sleep(300);
            valor = jdbc.queryForList(sql, Object.class, parametros);
        } while ((valor.isEmpty() || valor.get(0) == null) && System.currentTimeMillis() < limite);
        return valor.isEmpty() ? null : valor.get(0);
    }

    @Test
    void indiceCorrecaoRespondeSeuProprioJson() throws Exception {
        // The POST and GET both need the token set by entra.
        entra();
        String descricao = "Índice " + System.nanoTime() % 1_000_000_000L;
        // One valor whose id is an object holding the date; the read-back must return the same
        // shape.
        Map<String, Object> indice = Map.of("descricao", descricao, "periodoCorrecao", "M", "formaCalculo", "P",
                "valores", List.of(Map.of("id", Map.of("data", "2090-01-01"), "valor", 1.5)));
        ResponseEntity<Map> criado = rest.exchange("/api/indice-correcao", HttpMethod.POST, new HttpEntity<>(indice, headers), Map.class);
        assertThat(criado.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Read back by the id given in the creation response.
        ResponseEntity<Map> lido = rest.exchange("/api/indice-correcao/" + criado.getBody().get("id"), HttpMethod.GET, new HttpEntity<>(headers), Map.class);
        assertThat(lido.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(lido.getBody().get("descricao")).isEqualTo(descricao);
        assertThat((List<Map<String, Object>>) lido.getBody().get("valores")).singleElement()
                .satisfies(valor -> assertThat(valor.get("id")).isEqualTo(Map.of("data", "2090-01-01")));
    }

    /** Rows of the exercise that every calculation of it reads, made once. */
    private long preparaExercicio() {
        if (contextService.getEntidadePrincipal() == null) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, ?, 'S')", 9_002L, "Município Teste");
        }
        long entidade = contextService.getEntidadePrincipal();
        // The block runs only when the entity has no 2092 exercise yet; later tests reuse the rows
        // it made.
        if (jdbc.queryForObject("select count(*) from exercicio where entidade = ? and exercicio = ?", Long.class, entidade, EXERCICIO_CARNES) == 0) {
            // One id, 809 million plus the entity, keys the exercise, situação, forma de correção
            // and parameter; for entity 9002 it is 809,009,002.
            long id = 809_000_000L + entidade;
            jdbc.update("insert into exercicio (idkey, exercicio, entidade) values (?, ?, ?)", id, EXERCICIO_CARNES, entidade);
            jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (?, 'Aberto', 'AB', 1)", id);
            jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda)"
                    + " values (?, 'Vencimento', 'V', 'N', 'N', 'N')", id);
            jdbc.update("insert into parametroentidadeexercicio (idkey, modulo, parametro, valor, exercicio_idkey) values (?, '05', 'FORMACORRECAOPADRAO', ?, ?)",
                    id, String.valueOf(id), id);
            // Correction rule of sequence 1, with juromora 1 and the forma de correção just
            // inserted.
            jdbc.update("insert into tribentidadecorrecao (entidade, exercicio, sequencia, descricao, principal, sobrepormulta, multaespecial,"
                    + " arredondaporpartesnocalculo, formacorrecao, juromora, mesjuros, multadias, basecorrecaomonetaria, basejuros, basemulta)"
                    + " values (?, ?, 1, 'Principal', true, true, false, false, ?, 1, 'C', 'C', 'P', 'P', 'P')", entidade, EXERCICIO_CARNES, id);
            for (String tipo : List.of("C", "J", "M")) {
                jdbc.update("insert into tribentidadecorrecaoindice (indice, entidade, exercicio, sequencia, noexercicio, dividaativa, juizo)"
                        + " values (?, ?, ?, 1, true, true, true)", tipo, entidade, EXERCICIO_CARNES);
            }
        }
        return entidade;
    }

    /** A general parameter of this test, taken away after it so that the other tests find the table as they left it. */
    private void parametro(String parametro, String valor) {
        // The key is 818 billion plus nanoTime mod 1 billion.
        long idkey = 818_000_000_000L + System.nanoTime() % 1_000_000_000L;
        jdbc.update("insert into parametrogeral (idkey, modulo, parametro, valor) values (?, '05', ?, ?)", idkey, parametro, valor);
        parametrosDoTeste.add(idkey);
    }

    @AfterEach
    void retiraParametros() {
        // Only rows recorded by parametro are deleted here.
        parametrosDoTeste.forEach(idkey -> jdbc.update("delete from parametrogeral where idkey = ?", idkey));
    }

    /**
     * Sends the body with the headers set by entra and returns the answer as text.
     */
    private ResponseEntity<String> chama(HttpMethod metodo, String caminho, Object corpo) {
        return rest.exchange(caminho, metodo, new HttpEntity<>(corpo, headers), String.class);
    }

    /** Waits until the calculation leaves the given situação and any GERANDO_ one, and gives the new one. */
    private String aguardaSituacao(long idCalculo, String anterior) throws InterruptedException {
        // Sleeps 300 ms before each read. queryForObject throws if the calculo row is gone, and
        // after 60 seconds the last situação is returned even if it has not changed.
        long limite = System.currentTimeMillis() + 60_000;
        String situacao;
        do {
            Thread.sleep(300);
            situacao = jdbc.queryForObject("select situacao from calculo where id = ?", String.class, idCalculo);
        } while ((situacao.equals(anterior) || situacao.startsWith("GERANDO")) && System.currentTimeMillis() < limite);
        return situacao;
    }
}

package br.com.ralronex.tributos.calculo;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.service.ContextService;

import java.math.BigDecimal;
import java.net.BindException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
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
 * A simulation of IPTU started over HTTP (POST /api/calculo): the simulation job compiles the
 * tributo's formula into a janino script and runs it for the two filtered imobiliário cadastros.
 * The formula reads cadastro.areatotalconstruida in a required line, so the cadastro with an area
 * gets its value and the one with area 0 gets the required-line inconsistency.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SimulacaoCalculoResourceTest {

    private static final String PATH = "/api/calculo";
    private static final long EXERCICIO = 2091L;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ContextService contextService;

    /** Right before the first request, which is when the adapter reads the realm's document. */
    private static void servidorDeLogin() throws Exception {
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in of the start steps already answers on that port
        }
    }

    @Test
    void simulaFormulaSobreCampoDoCadastroELinhaObrigatoriaZeradaViraInconsistencia() throws Exception {
        long unico = System.currentTimeMillis() % 100_000_000L;
        long idDivida = 500_000_000L + unico, idTributo = idDivida, idCalculoTributo = idDivida;
        long cadastroComArea = 300_000_000L + unico * 2, cadastroSemArea = cadastroComArea + 1;

        if (contextService.getEntidadePrincipal() == null) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, ?, 'S')", 9_002L, "Município Teste");
        }
        long entidade = contextService.getEntidadePrincipal();
        jdbc.update("insert into tribguiarecolhimento (idkey, entidade, exercicio, guiarecolhimento, descricao, tipoguiarecolhimento, tipocadastro,"
                + " constituido, permitelancarvalorzero, verificaformapagamentodiferenciada, valorminimodebito, valorminimoparcela, numerominimoparcela)"
                + " values (?, ?, ?, ?, ?, 'I', 1, 'N', 'N', 'N', 0, 0, 0)", idDivida, entidade, EXERCICIO, 1L, "IPTU");
        jdbc.update("insert into tribreceita (id, entidade, exercicio, receita, descricao) values (?, ?, ?, ?, ?)",
                idTributo, entidade, EXERCICIO, "IPTU", "Imposto predial");
        jdbc.update("insert into calculotributo (id, entidade, exercicio, tipo, iddivida, idtributo, identificadorresultado, salvaaliquotacalculo)"
                + " values (?, ?, ?, 'GERAL', ?, ?, 'valor', false)", idCalculoTributo, entidade, EXERCICIO, idDivida, idTributo);
        jdbc.update("insert into calculotributoscript (id, identificador, tipo, expressao, obrigatorio, idcalculotributo) values (?, 'area', 'EXPRESSAO', ?, true, ?)",
                idCalculoTributo, "cadastro.areatotalconstruida * 2", idCalculoTributo);
        jdbc.update("insert into calculotributoscript (id, identificador, tipo, expressao, obrigatorio, idcalculotributo) values (?, 'valor', 'EXPRESSAO', ?, false, ?)",
                idCalculoTributo + 1, "#area + 10", idCalculoTributo);
        for (long[] cadastro : new long[][] {{cadastroComArea, 1505}, {cadastroSemArea, 0}}) {
            jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, exclusaologica) values (?, 1, ?, 'N')", cadastro[0], cadastro[0]);
            jdbc.update("insert into tribcadastroimobiliario (tribcadastrogeral_idkey, areatotalconstruida) values (?, ?)",
                    cadastro[0], BigDecimal.valueOf(cadastro[1], 1));
        }

        servidorDeLogin();
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(TokenIssuer.issue("maria", Map.of("usuario_aise", "1234")));
        String filtro = cadastroComArea + "-" + cadastroSemArea;
        Map<String, Object> simulacao = Map.of("ano", EXERCICIO, "tipoDivida", "I", "dividas", List.of(idDivida),
                "tipo", "GERAL", "filtroCadastro", filtro);
        ResponseEntity<String> criada = rest.exchange(PATH, HttpMethod.POST, new HttpEntity<>(simulacao, headers), String.class);
        assertThat(criada.getStatusCode()).as(criada.getBody()).isEqualTo(HttpStatus.OK);

        Long idCalculo = jdbc.queryForObject("select id from calculo where filtrocadastro = ?", Long.class, filtro);
        Map<String, Object> resumo = aguardaFimDaSimulacao(idCalculo, headers);
        assertThat(resumo.get("situacao")).isEqualTo("SIMULACAO_GERADA");
        assertThat(resumo.get("usuario")).isEqualTo("1234");
        assertThat(((Number) resumo.get("totalCadastros")).longValue()).isEqualTo(2L);
        assertThat(((Number) resumo.get("totalCadastrosComInconsistencia")).longValue()).isEqualTo(1L);
        // 150.5 * 2 + 10
        assertThat(new BigDecimal(resumo.get("totalCalculado").toString())).isEqualByComparingTo("311");

        ResponseEntity<Map> cadastros = rest.exchange(PATH + "/" + idCalculo + "/cadastros?sort=id", HttpMethod.GET,
                new HttpEntity<>(headers), Map.class);
        List<Map<String, Object>> linhas = (List<Map<String, Object>>) cadastros.getBody().get("content");
        assertThat(linhas).hasSize(2);
        Map<String, Object> comArea = linhas.stream()
                .filter(linha -> ((Number) linha.get("cadastroGeral")).longValue() == cadastroComArea).findFirst().orElseThrow();
        assertThat(new BigDecimal(comArea.get("valorTotal").toString())).isEqualByComparingTo("311");
        assertThat(comArea.get("possuiInconsistencia")).isEqualTo(false);

        ResponseEntity<Map> inconsistentes = rest.exchange(PATH + "/" + idCalculo + "/cadastros?inconsistentes=true", HttpMethod.GET,
                new HttpEntity<>(headers), Map.class);
        List<Map<String, Object>> semArea = (List<Map<String, Object>>) inconsistentes.getBody().get("content");
        assertThat(semArea).hasSize(1);
        assertThat(((Number) semArea.get(0).get("cadastroGeral")).longValue()).isEqualTo(cadastroSemArea);
        assertThat(new BigDecimal(semArea.get(0).get("valorTotal").toString())).isEqualByComparingTo("0");
        assertThat((List<String>) semArea.get(0).get("inconsistencias")).containsExactly("Linha area é obrigatória.");
    }

    private Map<String, Object> aguardaFimDaSimulacao(Long idCalculo, HttpHeaders headers) throws InterruptedException {
        long limite = System.currentTimeMillis() + 60_000;
        Map<String, Object> resumo;
        do {
            Thread.sleep(200);
            resumo = rest.exchange(PATH + "/" + idCalculo + "/resumo", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
        } while ("GERANDO_SIMULACAO".equals(resumo.get("situacao")) && System.currentTimeMillis() < limite);
        return resumo;
    }
}

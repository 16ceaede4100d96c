package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamento;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamentoEntrada;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamentoEntradaId;
import br.com.ralronex.tributos.repository.parcelamento.ParamParcelamentoRepository;

import java.math.BigDecimal;
import java.net.BindException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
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
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;

import stubs.servers.OutsideServersApplication;
import stubs.signin.TokenIssuer;

/**
 * An instalment simulation as POST /api/parcelamentos/simular makes it: the program validates it
 * against the instalment parameter, asks the AISE web services (their stand-in, started here on a
 * free port) for the minimum entrance and the plan, and answers the instalments summing to the
 * debt. More instalments than the parameter allows are refused.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ParcelamentoSimulacaoAiseTest {

    private static ConfigurableApplicationContext servidores;
    private static int porta;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ParamParcelamentoRepository paramParcelamentoRepository;

    @BeforeAll
    static void iniciaServidoresExternos() {
        servidores = new SpringApplicationBuilder(OutsideServersApplication.class)
                .run("--server.port=0", "--server.address=localhost");
        porta = ((ServletWebServerApplicationContext) servidores).getWebServer().getPort();
    }

    @AfterAll
    static void paraServidoresExternos() {
        servidores.close();
    }

    @DynamicPropertySource
    static void enderecoAise(DynamicPropertyRegistry registry) {
        registry.add("tributos.aise.ws-base-url", () -> "http://localhost:" + porta + "/aise");
    }

    private HttpHeaders autenticado() throws Exception {
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in already answers on that port
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(TokenIssuer.issue("maria", Map.of("usuario_aise", "1234")));
        return headers;
    }

    @Test
    void simulaParcelasQueSomamODebitoEVencemMesAMes() throws Exception {
        long cadastroGeral = 700_000_000L + System.currentTimeMillis() % 100_000_000L;
        long idDebito = cadastroGeral + 1;
        carregaDebito(idDebito, cadastroGeral);
        Map<String, Object> simulacao = simulacao(parametro(12L), cadastroGeral, idDebito, 3);
        HttpHeaders headers = autenticado();

        ResponseEntity<Map> resposta = rest.exchange("/api/parcelamentos/simular", HttpMethod.POST,
                new HttpEntity<>(simulacao, headers), Map.class);

        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.OK);
        Map<?, ?> corpo = resposta.getBody();
        // 600.00 + 30.00 + 12.00 + 8.00 = 650.00 in three: the cent left over goes to the first.
        assertThat(new BigDecimal(corpo.get("valorTotal").toString())).isEqualByComparingTo("650.00");
        assertThat(new BigDecimal(corpo.get("valorDemaisParcelas").toString())).isEqualByComparingTo("216.66");
        assertThat(corpo.get("numeroParcelas")).isEqualTo(3);
        List<Map<String, Object>> parcelas = (List<Map<String, Object>>) corpo.get("debitosParcelaTributoParcelamento");
        assertThat(parcelas).extracting(parcela -> parcela.get("parcela")).containsExactly(1, 2, 3);
        LocalDate entrada = LocalDate.now().plusDays(10);
        assertThat(parcelas).extracting(parcela -> parcela.get("dataVencimento"))
                .containsExactly(entrada.toString(), entrada.plusMonths(1).toString(), entrada.plusMonths(2).toString());
        assertThat(parcelas).extracting(parcela -> new BigDecimal(parcela.get("valorTotal").toString()).toPlainString())
                .containsExactly("216.68", "216.66", "216.66");
        List<Map<String, Object>> debitos = (List<Map<String, Object>>) corpo.get("debitosParcelamento");
        assertThat(debitos).singleElement().satisfies(debito -> {
            assertThat(((Number) debito.get("idDebito")).longValue()).isEqualTo(idDebito);
            assertThat(new BigDecimal(debito.get("valorJuros").toString())).isEqualByComparingTo("30.00");
        });

        simulacao.put("numeroParcelas", 13);
        ResponseEntity<Map> recusada = rest.exchange("/api/parcelamentos/simular", HttpMethod.POST,
                new HttpEntity<>(simulacao, headers), Map.class);
        assertThat(recusada.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(recusada.getBody().get("message"))
                .isEqualTo("Número de parcelas informado 13 é superior ao máximo permitido 12.");
    }

    private void carregaDebito(long idDebito, long cadastroGeral) {
        Map<String, Object> receita = Map.of("receita", "1001", "receita_descr", "IPTU", "valor", 600.00, "valorjuros", 30.00,
                "valormulta", 12.00, "valorcorrecao", 8.00, "datavencimento", LocalDate.now().minusMonths(4).toString());
        Map<String, Object> debito = Map.of("iddebito", idDebito, "entidade", 1, "exercicio", 2024, "tipocadastro", 1,
                "cadastrogeral", cadastroGeral, "guiarecolhimento", 5, "subdivida", 0, "parcelareceita", List.of(receita));
        new RestTemplate().postForObject("http://localhost:" + porta + "/aise/stub/debitos", List.of(debito), Map.class);
    }

    private Long parametro(long maximoParcelas) {
        ParamParcelamento parametro = new ParamParcelamento();
        parametro.setDescricao("Parcelamento de teste");
        parametro.setFiltroDebito("1=1");
        parametro.setNumeroParcela(maximoParcelas);
        parametro.setEntradaValorIgual(Boolean.FALSE);
        ParamParcelamentoEntradaId id = new ParamParcelamentoEntradaId();
        id.setParametroParcelamento(parametro);
        id.setEntrada(1L);
        ParamParcelamentoEntrada entrada = new ParamParcelamentoEntrada();
        entrada.setId(id);
        parametro.getEntradas().add(entrada);
        return paramParcelamentoRepository.save(parametro).getId();
    }

    private static Map<String, Object> simulacao(Long idParametro, long cadastroGeral, long idDebito, int parcelas) {
        Map<String, Object> simulacao = new HashMap<>();
        simulacao.put("tipoCadastro", 1);
        simulacao.put("cadastroGeral", cadastroGeral);
        simulacao.put("tipo", "P");
        simulacao.put("idParametroParcelamento", idParametro);
        simulacao.put("dataCorrecao", LocalDate.now().toString());
        simulacao.put("dataEntrada", LocalDate.now().plusDays(10).toString());
        simulacao.put("numeroParcelas", parcelas);
        simulacao.put("entrada", 1);
        simulacao.put("requerente", 1);
        simulacao.put("debitos", List.of(idDebito));
        simulacao.put("totalSelecionado", 650.00);
        return simulacao;
    }
}

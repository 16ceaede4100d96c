package br.com.ralronex.tributos.service.ws.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.ralronex.tributos.dto.parcelamento.AiseEstornoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimulacaoEstornoParcelamentoDTO;
import br.com.ralronex.tributos.service.ws.AiseEstornoParcelamentoService;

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
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

import stubs.servers.OutsideServersApplication;

/**
 * The reversal of an instalment plan as the program asks the AISE web services (their stand-in,
 * started here on a free port) for it: the simulation gives back the plan's original debts with
 * their totals, the reversal answers its id, and a plan already reversed is refused.
 */
@SpringBootTest
class AiseEstornoParcelamentoServiceRestTest {

    private static ConfigurableApplicationContext servidores;
    private static int porta;

    @Autowired
    private AiseEstornoParcelamentoService estornoService;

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

    @Test
    void simulaEEstornaOParcelamentoERecusaEstornarDeNovo() {
        long cadastroGeral = 800_000_000L + System.currentTimeMillis() % 100_000_000L;
        long idDebito = cadastroGeral + 1;
        Long idParcelamento = geraParcelamento(idDebito, cadastroGeral);
        AiseEstornoParcelamentoDTO pedido = new AiseEstornoParcelamentoDTO();
        pedido.setIdParcelamento(idParcelamento);
        pedido.setMotivo("Pedido do contribuinte");
        pedido.setUsuario("maria");

        SimulacaoEstornoParcelamentoDTO simulacao = estornoService.simularEstornoParcelamento(pedido);

        assertThat(simulacao.getIdParcelamento()).isEqualTo(idParcelamento);
        assertThat(simulacao.getCadastroGeral()).isEqualTo(cadastroGeral);
        assertThat(simulacao.getNumeroParcela()).isEqualTo(3);
        // 600.00 + 30.00 + 12.00 + 8.00 come back as the debt before the plan.
        assertThat(simulacao.getDebitosOrigem()).singleElement().satisfies(debito -> {
            assertThat(debito.getIdDebito()).isEqualTo(idDebito);
            assertThat(debito.getValorJuros()).isEqualByComparingTo("30.00");
        });
        assertThat(simulacao.getValorTotalOrigem()).isEqualByComparingTo("650.00");
        assertThat(simulacao.getValorTotalParcelamento()).isEqualByComparingTo("650.00");

        AiseEstornoParcelamentoDTO estorno = estornoService.estornarParcelamento(pedido);
        assertThat(estorno.getIdEstornoParcelamento()).isNotNull();
        assertThat(estorno.getIdParcelamento()).isEqualTo(idParcelamento);
        assertThat(estorno.getMensagem()).endsWith("estornado; 1 débito(s) devolvido(s).");

        assertThatThrownBy(() -> estornoService.estornarParcelamento(pedido))
                .isInstanceOfSatisfying(HttpStatusCodeException.class,
                        erro -> assertThat(erro.getStatusCode()).isEqualTo(HttpStatus.CONFLICT));
    }

    /** Loads a debt into the stand-in and generates a three-instalment plan of it there. */
    private Long geraParcelamento(long idDebito, long cadastroGeral) {
        String aise = "http://localhost:" + porta + "/aise";
        RestTemplate cliente = new RestTemplate();
        Map<String, Object> receita = Map.of("receita", "1001", "receita_descr", "IPTU", "valor", 600.00, "valorjuros", 30.00,
                "valormulta", 12.00, "valorcorrecao", 8.00, "datavencimento", LocalDate.now().minusMonths(4).toString());
        Map<String, Object> debito = Map.of("iddebito", idDebito, "entidade", 1, "exercicio", 2024, "tipocadastro", 1,
                "cadastrogeral", cadastroGeral, "guiarecolhimento", 5, "subdivida", 0, "parcelareceita", List.of(receita));
        cliente.postForObject(aise + "/stub/debitos", List.of(debito), Map.class);

        Map<?, ?> login = cliente.postForObject(aise + "/datasnap/rest/tlogin/login", Map.of("usuario", "teste"), Map.class);
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(login.get("id_token").toString());
        headers.set("usuario-aise", "maria");
        Map<String, Object> simulacao = new HashMap<>();
        simulacao.put("tipoCadastro", 1);
        simulacao.put("cadastroGeral", cadastroGeral);
        simulacao.put("tipo", "P");
        simulacao.put("numeroParcelas", 3);
        simulacao.put("requerente", 1);
        simulacao.put("debitos", List.of(idDebito));
        Map<?, ?> plano = cliente.postForObject(aise + "/datasnap/rest/tparcelamentos/gerarparcelamento",
                new HttpEntity<>(simulacao, headers), Map.class);
        return ((Number) plano.get("idparcelamento")).longValue();
    }
}

package br.com.ralronex.tributos;

import java.net.BindException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.servers.OutsideServersApplication;
import stubs.signin.TokenIssuer;

/**
 * Base of the tests that call the program with a bearer token while the outside-server stand-ins
 * answer on a free port, the AISE web services among them.
 */
public abstract class ComServidoresExternos {

    protected static ConfigurableApplicationContext servidores;
    protected static int porta;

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

    protected static HttpHeaders autenticado() throws Exception {
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in already answers on that port
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(TokenIssuer.issue("maria", Map.of("usuario_aise", "1234")));
        return headers;
    }
}

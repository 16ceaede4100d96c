package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.Chamadas;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.servers.OutsideServersApplication;

/**
 * Tests of jobs done by the AISE web services: their stand-in is started on a free port (over
 * this database, from the same DB_URL) and the program pointed at it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class AiseStandInTest {

    private static ConfigurableApplicationContext servidores;
    private static int porta;

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected JdbcTemplate jdbc;

    /** Started once for all these classes, which share one program context pointed at it. */
    @BeforeAll
    static synchronized void iniciaServidoresExternos() {
        if (servidores == null) {
            servidores = new SpringApplicationBuilder(OutsideServersApplication.class).run("--server.port=0", "--server.address=localhost");
            porta = ((ServletWebServerApplicationContext) servidores).getWebServer().getPort();
        }
    }

    @DynamicPropertySource
    static void enderecoAise(DynamicPropertyRegistry registry) {
        registry.add("tributos.aise.ws-base-url", () -> "http://localhost:" + porta + "/aise");
    }

    protected static HttpHeaders autenticado(String usuario) throws Exception {
        return Chamadas.autenticado(usuario);
    }
}

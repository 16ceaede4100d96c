// Stand-in for the outside servers the program calls (the banks' boleto and Pix APIs, the CEF SOAP
// service, the CRA protest web service and the AISE web services): one small Spring Boot
// application serving all of them on one loopback port, each under its own path prefix.
package stubs.servers;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.HttpEncodingAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;

/**
 * Serves on http://localhost:{stubs.port} (8099 unless set), with the prefixes /bb, /itau, /sicoob,
 * /sicredi, /cef, /cra and /aise. Only the web auto-configurations are imported: the libraries the
 * stubs module carries for the program (JPA, batch, security, Keycloak) stay switched off here.
 */
@SpringBootConfiguration
@ImportAutoConfiguration({
        PropertyPlaceholderAutoConfiguration.class,
        ServletWebServerFactoryAutoConfiguration.class,
        DispatcherServletAutoConfiguration.class,
        WebMvcAutoConfiguration.class,
        HttpMessageConvertersAutoConfiguration.class,
        HttpEncodingAutoConfiguration.class,
        JacksonAutoConfiguration.class})
@ComponentScan("stubs.servers")
public class OutsideServersApplication {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(OutsideServersApplication.class);
        application.setDefaultProperties(Map.of(
                "server.port", "${stubs.port:8099}",
                "server.address", "localhost",
                "spring.application.name", "outside-servers"));
        application.run(args);
    }
}

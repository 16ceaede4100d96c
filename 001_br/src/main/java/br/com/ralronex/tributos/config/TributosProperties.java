package br.com.ralronex.tributos.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Configurações do tributário lidas de application.properties sob o prefixo "tributos".
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "tributos")
public class TributosProperties {

    private Aise aise = new Aise();

    /**
     * Os serviços web do AISE (o sistema tributário de mesa).
     */
    @Getter
    @Setter
    public static class Aise {

        /**
         * Endereço usado pelo servidor para chamar os serviços REST (datasnap) do AISE.
         */
        private String wsBaseUrl;

        /**
         * Endereço do AISE visto pelo navegador do usuário, base dos links de PDF gerados.
         */
        private String wsExternalUrl;
    }
}

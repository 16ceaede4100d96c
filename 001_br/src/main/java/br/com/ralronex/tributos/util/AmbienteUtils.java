package br.com.ralronex.tributos.util;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;

/**
 * O ambiente em que a aplicação roda (o perfil Spring ativo, como "test" ou o do cliente) e o
 * endereço pelo qual ela é acessada de fora.
 */
public final class AmbienteUtils {

    /**
     * Endereço público da aplicação, informado aos serviços externos que chamam de volta (webhooks).
     */
    public static final String PROPRIEDADE_URL_PUBLICA = "tributos.url-publica";

    private AmbienteUtils() {
    }

    /**
     * O primeiro perfil ativo; sem perfil ativo, o primeiro perfil padrão ("default").
     */
    public static String getAmbiente(ConfigurableEnvironment environment) {
        String[] ativos = environment.getActiveProfiles();
        if (ativos.length > 0) {
            return ativos[0];
        }
        String[] padroes = environment.getDefaultProfiles();
        return padroes.length > 0 ? padroes[0] : "";
    }

    /**
     * O endereço público da aplicação, sem barra no fim. Sem a propriedade tributos.url-publica,
     * o endereço local na porta do servidor.
     */
    public static String getCurrentURL(Environment environment) {
        String url = environment.getProperty(PROPRIEDADE_URL_PUBLICA);
        if (url == null || url.isBlank()) {
            String porta = environment.getProperty("local.server.port",
                    environment.getProperty("server.port", "8080"));
            String contexto = environment.getProperty("server.servlet.context-path", "");
            url = String.format("http://localhost:%s%s", porta, contexto);
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}

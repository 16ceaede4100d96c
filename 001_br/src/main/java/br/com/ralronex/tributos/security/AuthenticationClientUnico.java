package br.com.ralronex.tributos.security;

import br.com.ralronex.core.exception.EloValidationException;

import org.keycloak.KeycloakSecurityContext;
import org.springframework.stereotype.Component;

/**
 * Autenticação das chamadas ao Único (cadastro compartilhado de pessoas). O Único aceita o mesmo
 * token do realm que chega ao tributário, então cada chamada vai em nome do usuário conectado,
 * com o token de acesso da requisição corrente.
 */
@Component
public class AuthenticationClientUnico {

    private static final String BEARER = "Bearer ";

    /**
     * O valor do cabeçalho Authorization das chamadas ao Único ("Bearer " e o token). Sem usuário
     * conectado não há como autenticar, e a chamada falha com EloValidationException.
     */
    public String authenticateAndReturnToken() {
        return SecurityUtils.getSecurityContext()
                .map(KeycloakSecurityContext::getTokenString)
                .filter(token -> !token.isBlank())
                .map(BEARER::concat)
                .orElseThrow(() -> new EloValidationException(
                        "Não foi possível autenticar no único: não há usuário conectado na requisição."));
    }
}

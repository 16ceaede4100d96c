package br.com.ralronex.tributos.service.integracaoboleto;

import br.com.ralronex.tributos.enums.IntegracaoTokenOperation;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

/**
 * Keeps, besides the access token, the refresh token of banks whose token endpoint gives one, so
 * that the next token is asked for with a refresh_token grant.
 */
public interface IntegracaoRefreshTokenService {

    boolean accept(String tipo);

    /**
     * Stores the access token and the refresh token of the response and returns the access token.
     */
    String saveIntegracaoWithRefreshToken(Long codigoBanco, IntegracaoTokenOperation operation, JsonNode jsonNode);

    /**
     * The stored refresh token while it is still valid.
     */
    Optional<String> getRefreshToken(Long codigoBanco, IntegracaoTokenOperation operation);
}

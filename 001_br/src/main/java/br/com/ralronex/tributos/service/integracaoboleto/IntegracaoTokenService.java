package br.com.ralronex.tributos.service.integracaoboleto;

import br.com.ralronex.tributos.enums.IntegracaoTokenOperation;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

/**
 * Keeps the access tokens the banks' APIs give, one per bank and operation. Callers pick the
 * implementation whose accept answers true for the token type they use ("DEFAULT", "JWT").
 */
public interface IntegracaoTokenService {

    /**
     * The stored token while it is still valid; empty when a new one must be obtained.
     */
    Optional<String> getAccessToken(Long codigoBanco, IntegracaoTokenOperation operation);

    boolean accept(String tipo);

    /**
     * Stores the token of the bank's token response (its "access_token") and returns it.
     */
    String saveIntegracaoToken(Long codigoBanco, IntegracaoTokenOperation operation, JsonNode jsonNode);
}

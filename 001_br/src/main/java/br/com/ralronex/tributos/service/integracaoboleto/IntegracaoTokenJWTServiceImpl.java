/*
 * Stores and reads bank access tokens, one record per bank and operation. This is the token
 * service chosen when accept receives "JWT". saveIntegracaoToken takes access_token from a token
 * response and either updates the existing record for that bank and operation or creates a new
 * one. In both cases it stores the JWT's exp claim as the expiration. getAccessToken returns the
 * stored value only while IntegracaoToken.isValid holds, so an expired token reads as empty.
 */
package br.com.ralronex.tributos.service.integracaoboleto;

import br.com.ralronex.tributos.domain.integracoes.IntegracaoToken;
import br.com.ralronex.tributos.enums.IntegracaoTokenOperation;
import br.com.ralronex.tributos.repository.integracoes.IntegracaoTokenRepository;
import br.com.ralronex.tributos.util.JWTTokenUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class IntegracaoTokenJWTServiceImpl implements IntegracaoTokenService {

    private final IntegracaoTokenRepository repository;

    public IntegracaoTokenJWTServiceImpl(IntegracaoTokenRepository repository) {
        this.repository = repository;
    }

    @Override
    public Optional<String> getAccessToken(Long codigoBanco, IntegracaoTokenOperation operation) {
        // Returns empty both when no record exists and when the stored token is no longer valid.
        return getIntegracaoToken(codigoBanco, operation)
            .filter(IntegracaoToken::isValid)
            .map(IntegracaoToken::getValor);
    }

    @Override
    public boolean accept(String tipo) {
        return "JWT".equals(tipo);
    }

    @Override
    public String saveIntegracaoToken(Long codigoBanco, IntegracaoTokenOperation operation, JsonNode jsonNode) {
        Optional<IntegracaoToken> integracaoToken = getIntegracaoToken(codigoBanco, operation);
        // Jackson's get returns null for a missing field, so a response without access_token makes
        // asText throw NullPointerException.
        String newAccessToken = jsonNode.get("access_token").asText();
        // Reusing the found record keeps a single token record per bank and operation instead of
        // adding rows on each refresh.
        return integracaoToken.isEmpty() ? createIntegracaoToken(codigoBanco, operation, newAccessToken).getValor()
            : updateIntegracaoToken(integracaoToken.get(), newAccessToken).getValor();
    }

    private Optional<IntegracaoToken> getIntegracaoToken(Long codigoBanco, IntegracaoTokenOperation operation) {
        return repository.findIntegracaoTokenByBancoAndAndOperation(codigoBanco, operation);
    }

    private IntegracaoToken createIntegracaoToken(Long codigoBanco, IntegracaoTokenOperation operation, String newAccessToken) {
        IntegracaoToken integracaoToken = new IntegracaoToken();
        integracaoToken.setBanco(codigoBanco);
        integracaoToken.setOperation(operation);
        integracaoToken.setValor(newAccessToken);
        integracaoToken.setExpiracao(getExpirationTimeInSecondsFromJWTToken(newAccessToken));
        return repository.save(integracaoToken);
    }

    private IntegracaoToken updateIntegracaoToken(IntegracaoToken integracaoToken, String newAccessToken) {
        integracaoToken.setValor(newAccessToken);
        integracaoToken.setExpiracao(getExpirationTimeInSecondsFromJWTToken(newAccessToken));
        return repository.save(integracaoToken);
    }

    /**
     * In a JWT, exp is the expiry in seconds since the epoch. The cast requires the decoded
     * payload map to hold it as a String.
     */
    private String getExpirationTimeInSecondsFromJWTToken(String encodedToken) {
        Map<String, ?> tokenMap = JWTTokenUtils.decodeToken(encodedToken);
        return (String) ((HashMap<String, Object>) tokenMap.get("payload")).get("exp");
    }

}

/*
 * Caches bank tokens keyed by bank code and operation. Access tokens go to the repository and
 * refresh tokens to a process-local map. saveIntegracaoToken upserts the single row per key with
 * an expiry in epoch seconds, and getAccessToken returns it only while IntegracaoToken.isValid
 * holds. saveIntegracaoWithRefreshToken also stores the response's refresh token or drops the
 * previous one. Refresh tokens live only in memory, so a restart loses them and each running
 * instance keeps its own.
 */
package br.com.ralronex.tributos.service.integracaoboleto;

import br.com.ralronex.tributos.domain.integracoes.IntegracaoToken;
import br.com.ralronex.tributos.enums.IntegracaoTokenOperation;
import br.com.ralronex.tributos.repository.integracoes.IntegracaoTokenRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Token type "DEFAULT": OAuth2 token responses with "expires_in" (seconds). The access token is
 * stored per bank and operation and counted as expired a little before the bank's expiry. The
 * refresh token ("refresh_token", "refresh_expires_in") is kept in memory; without it the caller
 * falls back to a full grant.
 */
@Service
public class IntegracaoTokenDefaultServiceImpl implements IntegracaoTokenService, IntegracaoRefreshTokenService {

    /**
     * accept compares against this case-sensitively, so only the exact text "DEFAULT" selects this
     * implementation.
     */
    private static final String TIPO = "DEFAULT";
    /**
     * Seconds taken off the expiry so a token is not used right at its end.
     */
    private static final long MARGEM_EXPIRACAO = 30L;
    /**
     * Lifetime assumed when the response does not say it.
     */
    private static final long EXPIRACAO_PADRAO = 300L;

    private final IntegracaoTokenRepository repository;
    /**
     * Keyed by chave. A ConcurrentHashMap lets concurrent token saves and lookups touch it without
     * extra locking.
     */
    private final Map<String, RefreshToken> refreshTokens = new ConcurrentHashMap<>();

    public IntegracaoTokenDefaultServiceImpl(IntegracaoTokenRepository repository) {
        this.repository = repository;
    }

    @Override
    public boolean accept(String tipo) {
        return TIPO.equals(tipo);
    }

    @Override
    public Optional<String> getAccessToken(Long codigoBanco, IntegracaoTokenOperation operation) {
        // isValid decides whether the stored expiry has passed; an expired row is treated like no
        // row, which makes the caller fetch a new token.
        return repository.findIntegracaoTokenByBancoAndAndOperation(codigoBanco, operation)
            .filter(IntegracaoToken::isValid)
            .map(IntegracaoToken::getValor);
    }

    @Override
    public String saveIntegracaoToken(Long codigoBanco, IntegracaoTokenOperation operation, JsonNode jsonNode) {
        // The response must carry access_token; it is read before anything is written.
        String accessToken = jsonNode.get("access_token").asText();
        // The existing row for the bank and operation is reused, so each key keeps one row that is
        // overwritten; only a missing key creates a new entity.
        IntegracaoToken integracaoToken = repository.findIntegracaoTokenByBancoAndAndOperation(codigoBanco, operation)
            .orElseGet(() -> {
                IntegracaoToken novo = new IntegracaoToken();
                novo.setBanco(codigoBanco);
                novo.setOperation(operation);
                return novo;
            });
        integracaoToken.setValor(accessToken);
        // The expiry is stored as the text of epoch seconds. For example, expires_in 3600 received
        // at second 1000 gives 1000 + 3570 = 4570.
        integracaoToken.setExpiracao(String.valueOf(expiracao(jsonNode, "expires_in")));
        // Returns the value as saved, so the caller uses exactly what the repository holds.
        return repository.save(integracaoToken).getValor();
    }

    @Override
    public String saveIntegracaoWithRefreshToken(Long codigoBanco, IntegracaoTokenOperation operation, JsonNode jsonNode) {
        String accessToken = saveIntegracaoToken(codigoBanco, operation, jsonNode);
        // hasNonNull treats an absent field and a JSON null alike. Either one removes any earlier
        // refresh token, so getRefreshToken stops offering a token that belongs to an older grant.
        if (jsonNode.hasNonNull("refresh_token")) {
            refreshTokens.put(chave(codigoBanco, operation),
                new RefreshToken(jsonNode.get("refresh_token").asText(), expiracao(jsonNode, "refresh_expires_in")));
        } else {
            refreshTokens.remove(chave(codigoBanco, operation));
        }
        return accessToken;
    }

    @Override
    public Optional<String> getRefreshToken(Long codigoBanco, IntegracaoTokenOperation operation) {
        RefreshToken refreshToken = refreshTokens.get(chave(codigoBanco, operation));
        // The >= comparison makes the token count as expired from its expiry second on, matching
        // the margin already taken off in expiracao.
        if (Objects.isNull(refreshToken) || Instant.now().getEpochSecond() >= refreshToken.expiracao) {
            return Optional.empty();
        }
        return Optional.of(refreshToken.valor);
    }

    private static long expiracao(JsonNode jsonNode, String campo) {
        // asLong with a default also covers a value that cannot be read as a number. An absent
        // field gives 300 - 30 = 270 seconds of life.
        long segundos = jsonNode.hasNonNull(campo) ? jsonNode.get(campo).asLong(EXPIRACAO_PADRAO) : EXPIRACAO_PADRAO;
        // Math.max keeps the lifetime at zero or more. For example, expires_in 20 gives max(0,
        // -10) = 0, so the token is already expired when stored, and the expiry is never earlier
        // than now.
        return Instant.now().getEpochSecond() + Math.max(0L, segundos - MARGEM_EXPIRACAO);
    }

    private static String chave(Long codigoBanco, IntegracaoTokenOperation operation) {
        // Joins the bank code and the operation's text with a hyphen, so bank 1 gives "1-"
        // followed by the operation.
        return codigoBanco + "-" + operation;
    }

    /**
     * Holds the refresh token text together with its expiry in epoch seconds, as computed by
     * expiracao; both are fixed once built.
     */
    private static final class RefreshToken {
        private final String valor;
        private final long expiracao;

        private RefreshToken(String valor, long expiracao) {
            this.valor = valor;
            this.expiracao = expiracao;
        }
    }
}

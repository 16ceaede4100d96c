// Stand-in for the OAuth token issuers of the outside servers (the banks' token endpoints and the
// AISE login): issues signed JWTs and checks the ones the program sends back.
package stubs.servers.comum;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Tokens are HS256 JWTs signed with a key drawn at start, so they hold only for the life of this
 * process. Every claim is a string, "exp" included (seconds since the epoch), because the program
 * reads the expiry of a stored token from the "exp" claim as text.
 */
@Component
public class Tokens {

    private static final Base64.Encoder CODIFICADOR = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODIFICADOR = Base64.getUrlDecoder();
    private static final String CABECALHO = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";

    private final ObjectMapper mapper = new ObjectMapper();
    private final byte[] chave = new byte[32];

    public Tokens() {
        new SecureRandom().nextBytes(chave);
    }

    /**
     * A token of emissor (the server prefix, e.g. "itau") for sujeito, valid for the given seconds.
     * tipo tells access tokens from refresh tokens.
     */
    public String emitir(String emissor, String sujeito, String escopo, String tipo, long segundos) {
        Instant agora = Instant.now();
        Map<String, String> claims = new LinkedHashMap<>();
        claims.put("iss", emissor);
        claims.put("sub", sujeito);
        claims.put("scope", escopo == null ? "" : escopo);
        claims.put("typ", tipo);
        claims.put("iat", String.valueOf(agora.getEpochSecond()));
        claims.put("exp", String.valueOf(agora.plusSeconds(segundos).getEpochSecond()));
        claims.put("jti", UUID.randomUUID().toString());
        try {
            String conteudo = CODIFICADOR.encodeToString(CABECALHO.getBytes(StandardCharsets.UTF_8)) + "."
                    + CODIFICADOR.encodeToString(mapper.writeValueAsBytes(claims));
            return conteudo + "." + CODIFICADOR.encodeToString(assinar(conteudo));
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível emitir o token", e);
        }
    }

    /**
     * The claims of a token this process issued for emissor and of the given type, still within
     * its expiry; otherwise a 401 with an OAuth error body.
     */
    public Map<String, String> validar(String token, String emissor, String tipo) {
        if (token == null || token.isBlank()) {
            throw naoAutorizado("Token de acesso não informado.");
        }
        String[] partes = token.trim().split("\\.");
        if (partes.length != 3) {
            throw naoAutorizado("Token de acesso malformado.");
        }
        Map<String, String> claims;
        try {
            byte[] esperado = assinar(partes[0] + "." + partes[1]);
            if (!MessageDigest.isEqual(esperado, DECODIFICADOR.decode(partes[2]))) {
                throw naoAutorizado("Assinatura do token inválida.");
            }
            claims = mapper.readValue(DECODIFICADOR.decode(partes[1]), new TypeReference<Map<String, String>>() { });
        } catch (ErroHttp e) {
            throw e;
        } catch (Exception e) {
            throw naoAutorizado("Token de acesso ilegível.");
        }
        if (!emissor.equals(claims.get("iss")) || !tipo.equals(claims.get("typ"))) {
            throw naoAutorizado("Token emitido para outro servidor ou finalidade.");
        }
        if (Instant.now().getEpochSecond() >= Long.parseLong(claims.get("exp"))) {
            throw naoAutorizado("Token expirado.");
        }
        return claims;
    }

    /**
     * The token of an "Authorization: Bearer ..." header (the scheme is matched in any case).
     */
    public static String bearer(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return authorization.substring(7).trim();
    }

    /**
     * User and password of an "Authorization: Basic ..." header, or null.
     */
    public static String[] basic(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String texto = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int separador = texto.indexOf(':');
            return separador < 0 ? null : new String[] {texto.substring(0, separador), texto.substring(separador + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static ErroHttp naoAutorizado(String descricao) {
        Map<String, String> corpo = new LinkedHashMap<>();
        corpo.put("error", "invalid_token");
        corpo.put("error_description", descricao);
        corpo.put("message", descricao);
        return new ErroHttp(HttpStatus.UNAUTHORIZED, corpo);
    }

    private byte[] assinar(String conteudo) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(chave, "HmacSHA256"));
        return mac.doFinal(conteudo.getBytes(StandardCharsets.US_ASCII));
    }
}

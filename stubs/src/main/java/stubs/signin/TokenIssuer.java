// Stand-in for the Keycloak sign-in server: issues bearer tokens of the "tributos" realm, signed
// with the local key in signin/private-key.pem, whose public half keycloak.realm-key trusts, and
// serves the realm's discovery document, from which the adapter takes the issuer it checks.
package stubs.signin;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Usage: TokenIssuer USER [CLAIM=VALUE ...] prints a token for USER (preferred_username, and a
 * subject derived from it unless sub= is given) with the given claims, e.g. usuario_aise=1234;
 * TokenIssuer --serve serves the discovery document on the issuer's port.
 */
public final class TokenIssuer {

    public static final String ISSUER = System.getProperty("signin.issuer", "http://localhost:8180/realms/tributos");

    private TokenIssuer() { }

    public static String issue(String usuario, Map<String, Object> claims) throws IOException, GeneralSecurityException {
        Instant agora = Instant.now();
        Map<String, Object> corpo = new LinkedHashMap<>();
        corpo.put("iss", ISSUER);
        corpo.put("sub", UUID.nameUUIDFromBytes(usuario.getBytes(StandardCharsets.UTF_8)).toString());
        corpo.put("typ", "Bearer");
        corpo.put("azp", "tributos");
        corpo.put("preferred_username", usuario);
        corpo.put("name", usuario);
        corpo.put("iat", agora.getEpochSecond());
        corpo.put("exp", agora.plusSeconds(3600).getEpochSecond());
        corpo.putAll(claims);
        return Jwts.builder().setClaims(corpo).signWith(chavePrivada(), SignatureAlgorithm.RS256).compact();
    }

    private static PrivateKey chavePrivada() throws IOException, GeneralSecurityException {
        try (InputStream in = TokenIssuer.class.getResourceAsStream("/signin/private-key.pem")) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    /**
     * Serves GET {issuer}/.well-known/openid-configuration on this machine.
     */
    public static HttpServer serve() throws IOException {
        URI issuer = URI.create(ISSUER);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", issuer.getPort()), 0);
        String oidc = ISSUER + "/protocol/openid-connect";
        byte[] documento = ("{\"issuer\":\"" + ISSUER + "\",\"authorization_endpoint\":\"" + oidc + "/auth\","
                + "\"token_endpoint\":\"" + oidc + "/token\",\"end_session_endpoint\":\"" + oidc + "/logout\","
                + "\"jwks_uri\":\"" + oidc + "/certs\"}").getBytes(StandardCharsets.UTF_8);
        server.createContext(issuer.getPath() + "/.well-known/openid-configuration", troca -> {
            troca.getResponseHeaders().add("Content-Type", "application/json");
            troca.sendResponseHeaders(200, documento.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(documento);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 1 && "--serve".equals(args[0])) {
            serve();
            return;
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] par = args[i].split("=", 2);
            claims.put(par[0], par[1]);
        }
        System.out.println(issue(args[0], claims));
    }
}

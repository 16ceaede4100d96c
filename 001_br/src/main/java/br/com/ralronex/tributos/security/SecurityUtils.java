/*
 * Provides static helpers that read the current caller's identity and integration claims from the
 * Keycloak security context. getSecurityContext is the single source: it first looks for the
 * context stored as a request attribute and otherwise falls back to the Spring Security
 * authentication. Every other getter maps the token from that Optional, so most of them return
 * null, an empty string, an empty Optional or FALSE when no context exists, while getAccessToken
 * throws instead. Custom claims are read from the token's otherClaims map by the key constants and
 * turned into strings with toString.
 */
package br.com.ralronex.tributos.security;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.tributos.dto.UserSecurityDTO;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.KeycloakSecurityContext;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.IDToken;
import org.keycloak.representations.JsonWebToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class SecurityUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityUtils.class);

    /**
     * These keys name entries in the token's otherClaims map, not standard JWT fields.
     */
    public static final String USUARIO_CLAIM = "usuario_aise";
    public static final String USUARIO_INTEGRACAO_GEO_CLAIM = "integracao-geo";
    public static final String INTEGRACAO_GEO_TENANT_CLAIM = "integracao-geo-tenant";
    public static final String INTEGRACAO_REQUERIMENTO = "integracao-requerimento";
    public static final String INTEGRACAO_REQUERIMENTO_TENANT = "integracao-requerimento-tenant";

    /**
     * The token subject is parsed as a UUID, so a subject that is not in UUID form throws
     * IllegalArgumentException; the result is null only when there is no context or no subject.
     */
    public static UUID getUserId() {
        return getSecurityContext()
            .map(KeycloakSecurityContext::getToken)
            .map(JsonWebToken::getSubject)
            .map(UUID::fromString)
            .orElse(null);
    }

    public static String getPreferredUsername() {
        return getSecurityContext()
            .map(KeycloakSecurityContext::getToken)
            .map(IDToken::getPreferredUsername)
            .orElse(null);
    }

    /**
     * Falls back to an empty string, unlike getPreferredUsername, which falls back to null.
     */
    public static String getUserName() {
        return getSecurityContext()
            .map(KeycloakSecurityContext::getToken)
            .map(IDToken::getName)
            .orElse("");
    }

    /**
     * With a tenant set, the preferred username wins only when it is all digits: "12345" is
     * returned as is, while "admin" falls back to the usuario_aise claim. Without a tenant the
     * claim is used directly.
     */
    public static String getUserAise() {
        if (TenantContextHolder.hasTenant()) {
            return getToken()
                .map(IDToken::getPreferredUsername)
                .filter(userName -> userName.matches("^(\\d+)$"))
                .or(() -> Optional.ofNullable(getUserAiseOfToken()))
                .orElse(null);
        }
        return getUserAiseOfToken();
    }

    /**
     * Claim values of any type become text through toString, so a numeric claim comes back as its
     * decimal string.
     */
    private static String getUserAiseOfToken() {
        return getSecurityContext()
            .map(KeycloakSecurityContext::getToken)
            .map(JsonWebToken::getOtherClaims)
            .map(claims -> claims.get(USUARIO_CLAIM))
            .map(Object::toString)
            .orElse(null);
    }

    /**
     * Boolean.parseBoolean yields TRUE only for "true" in any letter case; "1", "yes" or a missing
     * claim all give FALSE.
     */
    public static Boolean isUsuarioIntegracaoRequerimento() {
        return getSecurityContext()
            .map(KeycloakSecurityContext::getToken)
            .map(JsonWebToken::getOtherClaims)
            .map(claims -> claims.get(INTEGRACAO_REQUERIMENTO))
            .map(Object::toString)
            .map(Boolean::parseBoolean)
            .orElse(Boolean.FALSE);
    }

    /**
     * Empty when there is no context or the token has no tenant claim for this integration.
     */
    public static Optional<String> getTenantIntegracaoRequerimento() {
        return getSecurityContext()
            .map(KeycloakSecurityContext::getToken)
            .map(JsonWebToken::getOtherClaims)
            .map(claims -> claims.get(INTEGRACAO_REQUERIMENTO_TENANT))
            .map(Object::toString);
    }

    /**
     * Same parsing rules as isUsuarioIntegracaoRequerimento; GeoSecurityFilter uses this flag to
     * decide whether to apply its checks.
     */
    public static Boolean isUsuarioIntegracaoGeo() {
        return getSecurityContext()
            .map(KeycloakSecurityContext::getToken)
            .map(JsonWebToken::getOtherClaims)
            .map(claims -> claims.get(USUARIO_INTEGRACAO_GEO_CLAIM))
            .map(Object::toString)
            .map(Boolean::parseBoolean)
            .orElse(Boolean.FALSE);
    }

    public static Optional<String> getTenantIntegracaoGeo() {
        return getSecurityContext()
            .map(KeycloakSecurityContext::getToken)
            .map(JsonWebToken::getOtherClaims)
            .map(claims -> claims.get(INTEGRACAO_GEO_TENANT_CLAIM))
            .map(Object::toString);
    }

    public static Optional<AccessToken> getToken() {
        return getSecurityContext().map(KeycloakSecurityContext::getToken);
    }

    /**
     * For callers that cannot go on without a token, this throws EloValidationException instead of
     * returning an empty value.
     */
    public static AccessToken getAccessToken() {
        return getSecurityContext()
            .map(KeycloakSecurityContext::getToken)
            .orElseThrow(() -> new EloValidationException("Não foi possível obter o access token do usuário na requisição"));
    }

    /**
     * A non-blank X-Forwarded-For header is returned unchanged, so a header that lists several
     * addresses comes back as the whole list; the cast throws ClassCastException when the
     * attributes are not servlet-based.
     */
    private static String getRequestIP(RequestAttributes attributes) {
        if (Objects.isNull(attributes)) {
            return "";
        }
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) attributes;
        String remoteAddr = servletRequestAttributes.getRequest().getHeader("X-FORWARDED-FOR");
        if (StringUtils.isBlank(remoteAddr))
            return servletRequestAttributes.getRequest().getRemoteAddr();
        return remoteAddr;
    }

    public static String getRequestIP() {
        return getRequestIP(RequestContextHolder.getRequestAttributes());
    }

    /**
     * Null when nothing is authenticated; the cast throws ClassCastException when the
     * authentication is not a Keycloak token.
     */
    public static KeycloakAuthenticationToken getAuthentication() {
        return (KeycloakAuthenticationToken) SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * The request attribute is checked first; a missing attribute maps to an empty Optional, which
     * triggers the fallback below.
     */
    public static Optional<KeycloakSecurityContext> getSecurityContext() {
        var requestSecurityContext = Optional.ofNullable(RequestContextHolder.getRequestAttributes())
            .map(requestAttributes -> (KeycloakSecurityContext) requestAttributes.getAttribute(KeycloakSecurityContext.class.getName(),
                RequestAttributes.SCOPE_REQUEST));
        if (requestSecurityContext.isPresent()) {
            return requestSecurityContext;
        }
        // Sem contexto na requisição, usa a autenticação do contexto de segurança
        return Optional.ofNullable(getAuthentication())
            .map(token -> token.getAccount().getKeycloakSecurityContext());
    }

    /**
     * Pairs the subject UUID with the AISE user, so either field may be null under the rules of
     * the two getters.
     */
    public static UserSecurityDTO getUserSecurityDTO() {
        return new UserSecurityDTO(SecurityUtils.getUserId(), SecurityUtils.getUserAise());
    }

}

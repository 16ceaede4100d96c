/*
 * Tests the servlet filter that screens requests whose Keycloak access token carries the geo
 * integration claim. Each test uses entraCom to place an authentication with chosen claims in the
 * Spring security context, sometimes sets a current tenant, then sends one GET through the filter
 * with a mock chain and checks the status and whether the chain was reached. The tests cover four
 * cases: a token without the claim passes, a claim with no tenant gets 401, a token from another
 * tenant gets 403, and a matching token reaches only paths below /api/elogeo/.
 */
package br.com.ralronex.tributos.security;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.multitenant.filter.TenantContextHolder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.keycloak.KeycloakPrincipal;
import org.keycloak.adapters.RefreshableKeycloakSecurityContext;
import org.keycloak.adapters.springsecurity.account.SimpleKeycloakAccount;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The rules GeoSecurityFilter applies to the geo integration tokens.
 */
class GeoSecurityFilterTest {

    private final GeoSecurityFilter filter = new GeoSecurityFilter(new ObjectMapper());

    /**
     * Both holders are static and shared, so clearing them after each test keeps one test's claims
     * and tenant from reaching the next.
     */
    @AfterEach
    void limpa() {
        SecurityContextHolder.clearContext();
        TenantContextHolder.clear();
    }

    /**
     * Builds an access token with username 1234 and the given extra claims, wraps it in a Keycloak
     * context and an account with no roles, and installs it as the current authentication.
     */
    private static void entraCom(Map<String, Object> claims) {
        AccessToken token = new AccessToken();
        token.setPreferredUsername("1234");
        claims.forEach(token::setOtherClaims);
        // Only the token string and the access token are filled in; every other argument is null.
        var contexto = new RefreshableKeycloakSecurityContext(null, null, "token", token, null, null, null);
        var conta = new SimpleKeycloakAccount(new KeycloakPrincipal<>("geo", contexto), Set.of(), contexto);
        SecurityContextHolder.getContext().setAuthentication(new KeycloakAuthenticationToken(conta, false));
    }

    /**
     * Runs one GET through the filter. The mock chain records the request only if the filter
     * passes it on, so callers check getRequest to see whether it was blocked.
     */
    private MockHttpServletResponse filtra(String uri, MockFilterChain chain) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(new MockHttpServletRequest("GET", uri), response, chain);
        return response;
    }

    @Test
    void tokenComumPassaSemVerificacao() throws Exception {
        entraCom(Map.of());
        MockFilterChain chain = new MockFilterChain();
        assertThat(filtra("/api/pessoa", chain).getStatus()).isEqualTo(200);
        // A non-null request shows the filter called the chain for a token without the geo claim.
        assertThat(chain.getRequest()).isNotNull();
    }

    @Test
    void tokenGeoSemTenantRecebe401() throws Exception {
        // Carries the claim but no tenant claim, and no current tenant is set.
        entraCom(Map.of(SecurityUtils.USUARIO_INTEGRACAO_GEO_CLAIM, "true"));
        MockFilterChain chain = new MockFilterChain();
        assertThat(filtra("/api/elogeo/cadastros", chain).getStatus()).isEqualTo(401);
        // A null request means the filter answered with 401 and never called the chain.
        assertThat(chain.getRequest()).isNull();
    }

    @Test
    void tokenGeoDeOutroTenantRecebe403MesmoNoCaminhoDoGeo() throws Exception {
        // The token's tenant "outro" differs from the current tenant "cidade", so even a geo path
        // is refused, and the body names the token's tenant.
        entraCom(Map.of(SecurityUtils.USUARIO_INTEGRACAO_GEO_CLAIM, "true", SecurityUtils.INTEGRACAO_GEO_TENANT_CLAIM, "outro"));
        TenantContextHolder.setCurrentTenantId("cidade");
        MockHttpServletResponse response = filtra("/api/elogeo/cadastros", new MockFilterChain());
        assertThat(response.getStatus()).isEqualTo(403);
        assertThat(response.getContentAsString()).contains("tenant outro");
    }

    @Test
    void tokenGeoSoAlcancaOsRecursosDoGeo() throws Exception {
        // The claim is "TRUE" in upper case, yet the 403 on /api/pessoa shows it still marks the
        // token as a geo token.
        entraCom(Map.of(SecurityUtils.USUARIO_INTEGRACAO_GEO_CLAIM, "TRUE", SecurityUtils.INTEGRACAO_GEO_TENANT_CLAIM, "cidade"));
        TenantContextHolder.setCurrentTenantId("cidade");
        assertThat(filtra("/api/pessoa", new MockFilterChain()).getStatus()).isEqualTo(403);
        // The bare /api/elogeo prefix is refused; only a path below it, such as
        // /api/elogeo/cadastros, reaches the chain.
        assertThat(filtra("/api/elogeo", new MockFilterChain()).getStatus()).isEqualTo(403);
        MockFilterChain chain = new MockFilterChain();
        assertThat(filtra("/api/elogeo/cadastros", chain).getStatus()).isEqualTo(200);
        assertThat(chain.getRequest()).isNotNull();
    }
}

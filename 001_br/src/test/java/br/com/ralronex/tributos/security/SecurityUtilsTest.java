/*
 * Tests the static helpers of SecurityUtils that read the current Keycloak token and the current
 * request. entraCom installs a token with a chosen username and a chosen value for the AISE user
 * claim. With a tenant set, a numeric username wins over the claim and a non-numeric one falls
 * back to the claim; with no tenant, only the claim counts. With no security context the user is
 * null and the geo flag is false. The request IP comes from the X-FORWARDED-FOR header when
 * present, otherwise from the remote address.
 */
package br.com.ralronex.tributos.security;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.keycloak.KeycloakPrincipal;
import org.keycloak.adapters.RefreshableKeycloakSecurityContext;
import org.keycloak.adapters.springsecurity.account.SimpleKeycloakAccount;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Which AISE user SecurityUtils reads from the token.
 */
class SecurityUtilsTest {

    @AfterEach
    void limpa() {
        // getRequestIP reads the request bound in RequestContextHolder, so that binding is reset
        // along with the security and tenant holders.
        RequestContextHolder.resetRequestAttributes();
        SecurityContextHolder.clearContext();
        TenantContextHolder.clear();
    }

    private static void entraCom(String usuario, Object usuarioAise) {
        AccessToken token = new AccessToken();
        token.setPreferredUsername(usuario);
        // The claim value may be an Integer or a String. Passing 42 and expecting "42" shows it is
        // returned as text.
        token.setOtherClaims(SecurityUtils.USUARIO_CLAIM, usuarioAise);
        var contexto = new RefreshableKeycloakSecurityContext(null, null, "token", token, null, null, null);
        var conta = new SimpleKeycloakAccount(new KeycloakPrincipal<>(usuario, contexto), Set.of(), contexto);
        SecurityContextHolder.getContext().setAuthentication(new KeycloakAuthenticationToken(conta, false));
    }

    @Test
    void comTenantUmUsuarioNumericoValeSobreAClaim() {
        TenantContextHolder.setCurrentTenantId("cidade");
        entraCom("1234", 42);
        assertThat(SecurityUtils.getUserAise()).isEqualTo("1234");
        // "maria" is not numeric, so the claim value 42 is used even though a tenant is set.
        entraCom("maria", 42);
        assertThat(SecurityUtils.getUserAise()).isEqualTo("42");
    }

    @Test
    void semTenantSoAClaimConta() {
        // With no tenant, the numeric username 1234 is ignored and the claim "77" is returned.
        entraCom("1234", "77");
        assertThat(SecurityUtils.getUserAise()).isEqualTo("77");
    }

    @Test
    void semContextoNadaEhLido() {
        assertThat(SecurityUtils.getUserAise()).isNull();
        assertThat(SecurityUtils.isUsuarioIntegracaoGeo()).isFalse();
    }

    @Test
    void ipDaRequisicaoVemDoProxyQuandoHa() {
        MockHttpServletRequest requisicao = new MockHttpServletRequest();
        requisicao.setRemoteAddr("127.0.0.1");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(requisicao));
        assertThat(SecurityUtils.getRequestIP()).isEqualTo("127.0.0.1");
        // The header is added to the request object that is already bound, so the second call sees
        // it without binding it again.
        requisicao.addHeader("X-FORWARDED-FOR", "127.0.0.2");
        assertThat(SecurityUtils.getRequestIP()).isEqualTo("127.0.0.2");
    }
}

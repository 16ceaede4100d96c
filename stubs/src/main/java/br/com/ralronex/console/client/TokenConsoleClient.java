// Stands in for the maker's sign-in console client (br.com.ralronex.console): answers from the
// signed-in user's token instead of asking the console server.
package br.com.ralronex.console.client;

import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.RolesUsuarioDTO;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.keycloak.KeycloakSecurityContext;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The roles are the token's realm roles plus its client roles for the client the token was issued
 * to and for the module ("oxy_tributos"). Without a Keycloak token the authorities of the signed-in
 * authentication are used. Only the signed-in user can be asked about.
 */
public class TokenConsoleClient implements ConsoleClient {

    @Override
    public RolesUsuarioDTO findAllRolesByUsuarioAndEntidadeAndModulo(UUID usuario, UUID entidade, Modulo modulo) {
        Set<String> roles = keycloakContext()
                .map(KeycloakSecurityContext::getToken)
                .map(token -> rolesDoToken(token, usuario, modulo))
                .orElseGet(this::rolesDaAutenticacao);
        return RolesUsuarioDTO.builder()
                .usuario(usuario)
                .entidade(entidade)
                .modulo(modulo)
                .roles(roles)
                .build();
    }

    private Set<String> rolesDoToken(AccessToken token, UUID usuario, Modulo modulo) {
        if (!usuario.toString().equals(token.getSubject())) {
            throw new IllegalArgumentException(String.format(
                    "As permissões do usuário %s não estão no token do usuário conectado.", usuario));
        }
        Set<String> roles = new TreeSet<>();
        Optional.ofNullable(token.getRealmAccess()).map(AccessToken.Access::getRoles).ifPresent(roles::addAll);
        for (String cliente : new String[] {token.getIssuedFor(), modulo.name().toLowerCase(Locale.ROOT)}) {
            Optional.ofNullable(cliente)
                    .map(token::getResourceAccess)
                    .map(AccessToken.Access::getRoles)
                    .ifPresent(roles::addAll);
        }
        return roles;
    }

    private Set<String> rolesDaAutenticacao() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            throw new IllegalStateException("Não há usuário conectado para consultar as permissões.");
        }
        return authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    private Optional<KeycloakSecurityContext> keycloakContext() {
        Optional<KeycloakSecurityContext> daRequisicao = Optional.ofNullable(RequestContextHolder.getRequestAttributes())
                .map(atributos -> (KeycloakSecurityContext) atributos.getAttribute(
                        KeycloakSecurityContext.class.getName(), RequestAttributes.SCOPE_REQUEST));
        if (daRequisicao.isPresent()) {
            return daRequisicao;
        }
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof KeycloakAuthenticationToken) {
            return Optional.of(((KeycloakAuthenticationToken) authentication).getAccount().getKeycloakSecurityContext());
        }
        return Optional.empty();
    }
}

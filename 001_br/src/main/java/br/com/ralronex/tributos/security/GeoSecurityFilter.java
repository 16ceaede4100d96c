/*
 * Restricts requests made with geo-integration tokens, runs once per request, and passes every
 * other request through unchanged. A geo token must carry a tenant claim, that tenant must equal
 * the tenant already resolved for the request in TenantContextHolder, and the path must fall under
 * /api/elogeo/. The checks run in that order, and the first one that fails writes an error
 * response through ResponseUtils and stops the chain. Token data is read through SecurityUtils, so
 * the Keycloak context must be available when the filter runs.
 */
package br.com.ralronex.tributos.security;

import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.multitenant.utils.ResponseUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;

@RequiredArgsConstructor
@Slf4j
public class GeoSecurityFilter extends OncePerRequestFilter {

    /**
     * Passed to ResponseUtils to serialize the error bodies of rejected requests.
     */
    private final ObjectMapper objectMapper;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        // isUsuarioIntegracaoGeo returns FALSE when there is no security context or no geo claim,
        // so anonymous and ordinary tokens skip every check below.
        if (!SecurityUtils.isUsuarioIntegracaoGeo()) {
            chain.doFilter(request, response);
            return;
        }
        log.debug("Token identificado como usuário de integração do geo");
        Optional<String> tenantToken = SecurityUtils.getTenantIntegracaoGeo();
        // A geo token without a tenant claim gets 401, because there is no tenant to compare
        // against.
        if (tenantToken.isEmpty()) {
            log.error("Token de integração sem tenant");
            ResponseUtils.sendError(response, objectMapper, HttpStatus.UNAUTHORIZED, "Não foi possível identificar o tenant do token informado.");
            return;
        }
        String tenantRequisicao = TenantContextHolder.getCurrentTenantId();
        // The request tenant is compared to the token's tenant with case-sensitive equality, so a
        // geo token can never read another tenant's data; a mismatch gets 403.
        if (!tenantRequisicao.equals(tenantToken.get())) {
            log.error("Token do geo do tenant {} tentando acessar dados do tenant {}", tenantToken.get(), tenantRequisicao);
            String mensagem = String.format("O token tem acesso ao tenant %s mas está tentando acessar dados do tenant %s.", tenantToken.get(), tenantRequisicao);
            ResponseUtils.sendError(response, objectMapper, HttpStatus.FORBIDDEN, mensagem);
            return;
        }
        // The context path is removed so the prefix check works under any deployment path, for
        // example "/app/api/elogeo/x" with context "/app" becomes "/api/elogeo/x" and passes.
        var uriWithoutContextPath = request.getRequestURI().replace(request.getContextPath(), "");
        if (!uriWithoutContextPath.startsWith("/api/elogeo/")) {
            log.error("Token do tenant {} tentando acessar recursos que não são do GEO. Recurso acessado: {}", tenantToken.get(), request.getRequestURI());
            String mensagemFormatada = String.format("Esse token só tem permissão para acessar os recursos de geo-referenciamento e está tentando acessar o recurso %s.", uriWithoutContextPath);
            ResponseUtils.sendError(response, objectMapper, HttpStatus.FORBIDDEN, mensagemFormatada);
            return;
        }
        // Reached only after all three checks pass.
        chain.doFilter(request, response);
    }
}

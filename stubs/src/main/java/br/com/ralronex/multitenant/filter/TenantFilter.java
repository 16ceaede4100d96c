// Stands in for the maker's multi-tenant library (br.com.ralronex.multitenant): takes the tenant
// of each request from its header (setting multitenant.header, default X-Tenant) before the
// security filters run.
package br.com.ralronex.multitenant.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class TenantFilter extends OncePerRequestFilter {

    private final String header;

    public TenantFilter(@Value("${multitenant.header:X-Tenant}") String header,
                        @Value("${multitenant.tenant-padrao:default}") String tenantPadrao) {
        this.header = header;
        TenantContextHolder.setTenantPadrao(tenantPadrao);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String tenant = request.getHeader(header);
        if (StringUtils.isNotBlank(tenant)) {
            TenantContextHolder.setCurrentTenantId(tenant.trim());
        }
        try {
            chain.doFilter(request, response);
        } finally {
            TenantContextHolder.clear();
        }
    }
}

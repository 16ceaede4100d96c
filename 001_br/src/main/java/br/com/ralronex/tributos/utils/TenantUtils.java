package br.com.ralronex.tributos.utils;

import br.com.ralronex.multitenant.filter.TenantContextHolder;

/**
 * Dados do tenant (cliente) atendido pela requisição corrente.
 */
public final class TenantUtils {

    private TenantUtils() {
    }

    /**
     * O identificador do tenant corrente; fora de uma requisição, o tenant padrão.
     */
    public static String getIdentificadorTenant() {
        return TenantContextHolder.getCurrentTenantId();
    }
}

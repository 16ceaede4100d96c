// Stands in for the maker's multi-tenant library (br.com.ralronex.multitenant): the tenant of the
// current request, set by TenantFilter for the thread that serves it.
package br.com.ralronex.multitenant.filter;

/**
 * Outside a request (batch steps, scheduled work) or when a request names no tenant, the current
 * tenant is the default one of the setting multitenant.tenant-padrao.
 */
public final class TenantContextHolder {

    private static final ThreadLocal<String> TENANT = new ThreadLocal<>();
    private static volatile String tenantPadrao = "default";

    private TenantContextHolder() {
    }

    public static String getCurrentTenantId() {
        String tenant = TENANT.get();
        return tenant != null ? tenant : tenantPadrao;
    }

    /**
     * True only when the current thread was given a tenant.
     */
    public static boolean hasTenant() {
        return TENANT.get() != null;
    }

    public static void setCurrentTenantId(String tenant) {
        TENANT.set(tenant);
    }

    public static void clear() {
        TENANT.remove();
    }

    static void setTenantPadrao(String tenant) {
        tenantPadrao = tenant;
    }
}

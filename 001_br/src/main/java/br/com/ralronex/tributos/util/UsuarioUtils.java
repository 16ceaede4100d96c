package br.com.ralronex.tributos.util;

import br.com.ralronex.tributos.security.SecurityUtils;

/**
 * O usuário do AISE que responde pelas alterações da requisição corrente.
 */
public final class UsuarioUtils {

    private UsuarioUtils() {
    }

    /**
     * O usuário do AISE do token da requisição (ver SecurityUtils.getUserAise); null sem token.
     */
    public static String getUsuarioAise() {
        return SecurityUtils.getUserAise();
    }
}

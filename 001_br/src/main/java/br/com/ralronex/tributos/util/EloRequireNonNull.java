package br.com.ralronex.tributos.util;

import br.com.ralronex.core.exception.EloValidationException;

/**
 * Como Objects.requireNonNull, mas falha com EloValidationException, que chega ao usuário com a
 * mensagem informada.
 */
public final class EloRequireNonNull {

    private EloRequireNonNull() {
    }

    public static <T> T eloRequireNonNull(T object, String message) {
        if (object == null) {
            throw new EloValidationException(message);
        }
        return object;
    }
}

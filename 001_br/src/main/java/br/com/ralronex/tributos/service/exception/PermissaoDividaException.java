package br.com.ralronex.tributos.service.exception;

import br.com.ralronex.core.exception.RestException;

import org.springframework.http.HttpStatus;

/**
 * The user may not work with the divida; the status tells why (no user, no row, no permission).
 */
public class PermissaoDividaException extends RestException {

    public PermissaoDividaException(HttpStatus status, String message) {
        super(status, message);
    }
}

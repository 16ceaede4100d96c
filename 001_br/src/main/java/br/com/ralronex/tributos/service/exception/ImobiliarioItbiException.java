/*
 * Signals an ITBI failure as a RestException, with both the HTTP status and the message chosen by
 * whoever throws it.
 */
package br.com.ralronex.tributos.service.exception;

import br.com.ralronex.core.exception.RestException;

import org.springframework.http.HttpStatus;

public class ImobiliarioItbiException extends RestException {

    public ImobiliarioItbiException(HttpStatus status, String message) {
        super(status, message);
    }
}

/*
 * Unchecked exception that Spring MVC answers with HTTP 404 through @ResponseStatus when it leaves
 * a handler uncaught.
 */
package br.com.ralronex.tributos.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * No petição has the requested id.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class PeticaoNotFoundException extends RuntimeException {

    public PeticaoNotFoundException(String message) {
        super(message);
    }
}

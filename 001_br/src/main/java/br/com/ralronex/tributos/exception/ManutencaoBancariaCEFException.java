package br.com.ralronex.tributos.exception;

import br.com.ralronex.core.exception.RestException;

import org.springframework.http.HttpStatus;

/**
 * Any failure while registering a boleto at the CEF, with the original failure as cause.
 */
public class ManutencaoBancariaCEFException extends RestException {

    public ManutencaoBancariaCEFException(HttpStatus status, String message, Throwable cause) {
        super(status, message, cause);
    }
}

/*
 * Exception whose status and message come from the caller, passed unchanged to RestException; this
 * class fixes no status.
 */
package br.com.ralronex.tributos.exception;

import br.com.ralronex.core.exception.RestException;

import org.springframework.http.HttpStatus;

public class CadastroMobiliarioNaoEncontradoException extends RestException {

    public CadastroMobiliarioNaoEncontradoException(HttpStatus status, String message) {
        super(status, message);
    }
}

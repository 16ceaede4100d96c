package br.com.ralronex.tributos.exception;

import br.com.ralronex.core.exception.RestException;

import org.springframework.http.HttpStatus;

/**
 * A request on an atendimento refused with the given status (not found, already closed, no user).
 */
public class AtendimentoException extends RestException {

    public AtendimentoException(HttpStatus status, String message) {
        super(status, message);
    }
}

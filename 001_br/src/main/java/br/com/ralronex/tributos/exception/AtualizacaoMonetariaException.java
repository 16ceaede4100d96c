package br.com.ralronex.tributos.exception;

import br.com.ralronex.core.exception.EloValidationException;

/**
 * The monetary update could not be obtained from the remote tax service; answered as HTTP 400 with
 * the message.
 */
public class AtualizacaoMonetariaException extends EloValidationException {

    public AtualizacaoMonetariaException(String message) {
        super(message);
    }
}

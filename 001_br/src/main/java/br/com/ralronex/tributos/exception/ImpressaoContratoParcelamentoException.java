package br.com.ralronex.tributos.exception;

import br.com.ralronex.core.exception.RestException;

import org.springframework.http.HttpStatus;

/**
 * Any failure while printing a parcelamento contract, with the original failure as cause.
 */
public class ImpressaoContratoParcelamentoException extends RestException {

    public ImpressaoContratoParcelamentoException(HttpStatus status, String message, Throwable cause) {
        super(status, message, cause);
    }
}

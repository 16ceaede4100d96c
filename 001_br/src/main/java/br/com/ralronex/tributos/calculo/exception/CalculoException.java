package br.com.ralronex.tributos.calculo.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A calculation script or its data cannot be compiled or evaluated. Also thrown from the compiled
 * scripts themselves, so it must stay public and unchecked.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class CalculoException extends RuntimeException {

    public CalculoException(String message) {
        super(message);
    }

    public CalculoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CalculoException(Throwable cause) {
        super(cause);
    }
}

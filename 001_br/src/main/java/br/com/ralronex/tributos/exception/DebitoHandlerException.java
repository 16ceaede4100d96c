package br.com.ralronex.tributos.exception;

/**
 * A debit could not be copied while grouping debits.
 */
public class DebitoHandlerException extends RuntimeException {

    public DebitoHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}

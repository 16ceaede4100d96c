package br.com.ralronex.tributos.exception;

/**
 * A job parameter holding JSON could not be read back.
 */
public class JobParameterSerializationException extends RuntimeException {

    public JobParameterSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}

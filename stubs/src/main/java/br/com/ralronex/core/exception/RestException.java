// Stands in for the maker's framework (br.com.ralronex.core): a failure answered with its own HTTP status.
package br.com.ralronex.core.exception;

import org.springframework.http.HttpStatus;

public class RestException extends RuntimeException {

    private final HttpStatus status;

    public RestException(HttpStatus status, String message) {
        super(message);
        this.status = status;
    }

    public RestException(HttpStatus status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public static RestException notFound() {
        return notFound("Registro não encontrado.");
    }

    public static RestException notFound(String message) {
        return new RestException(HttpStatus.NOT_FOUND, message);
    }

    public static RestException notFound(String message, Throwable cause) {
        return new RestException(HttpStatus.NOT_FOUND, message, cause);
    }
}

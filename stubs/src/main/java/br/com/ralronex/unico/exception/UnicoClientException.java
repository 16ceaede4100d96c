// Stands in for the maker's shared registry client (br.com.ralronex.unico): a failure talking to the
// shared registry.
package br.com.ralronex.unico.exception;

public class UnicoClientException extends RuntimeException {

    public UnicoClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

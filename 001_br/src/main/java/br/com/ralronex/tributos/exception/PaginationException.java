package br.com.ralronex.tributos.exception;

/**
 * The database type needed to page a native query could not be read.
 */
public class PaginationException extends RuntimeException {

    public PaginationException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stands in for the maker's framework (br.com.ralronex.core): a missing record, answered as HTTP 404.
package br.com.ralronex.core.exception;

public class RecordNotFoundException extends RuntimeException {

    public RecordNotFoundException(String message) {
        super(message);
    }
}

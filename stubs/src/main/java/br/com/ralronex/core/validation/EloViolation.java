// Stands in for the maker's framework (br.com.ralronex.core): one failed validation rule.
package br.com.ralronex.core.validation;

public class EloViolation {

    private final String field;
    private final String message;

    public EloViolation(String field, String message) {
        this.field = field;
        this.message = message;
    }

    public String getField() {
        return field;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return field + ": " + message;
    }
}

// Stands in for the maker's framework (br.com.ralronex.core): a business rule failure, answered as HTTP 400.
package br.com.ralronex.core.exception;

import br.com.ralronex.core.validation.EloViolation;

import java.util.List;

public class EloValidationException extends RuntimeException {

    private final List<EloViolation> violations;

    public EloValidationException(String message) {
        super(message);
        this.violations = List.of();
    }

    public EloValidationException(String message, Throwable cause) {
        super(message, cause);
        this.violations = List.of();
    }

    public EloValidationException(String message, List<EloViolation> violations) {
        super(message);
        this.violations = List.copyOf(violations);
    }

    public List<EloViolation> getViolations() {
        return violations;
    }
}

// Stands in for the maker's framework (br.com.ralronex.core): runs Bean Validation on an object.
package br.com.ralronex.core.validation;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Validator;

import org.springframework.stereotype.Component;

@Component
public class EloValidatorExecutor {

    private final Validator validator;

    public EloValidatorExecutor(Validator validator) {
        this.validator = validator;
    }

    /**
     * The constraint violations of the object (its own simple class name before each property
     * path), ordered by field; none for null.
     */
    public List<EloViolation> validate(Object object) {
        if (object == null) {
            return List.of();
        }
        String prefix = object.getClass().getSimpleName();
        return validator.validate(object).stream()
                .map(v -> new EloViolation(prefix + "." + v.getPropertyPath(), v.getMessage()))
                .sorted(Comparator.comparing(EloViolation::getField))
                .collect(Collectors.toList());
    }
}

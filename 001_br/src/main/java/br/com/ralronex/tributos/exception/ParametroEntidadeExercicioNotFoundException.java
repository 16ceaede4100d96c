package br.com.ralronex.tributos.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * An entity/exercise parameter the operation needs is missing or empty.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class ParametroEntidadeExercicioNotFoundException extends RuntimeException {

    public ParametroEntidadeExercicioNotFoundException(String message) {
        super(message);
    }
}

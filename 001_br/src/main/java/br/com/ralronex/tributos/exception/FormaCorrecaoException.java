/*
 * Carries an HTTP status and message for failures to find a correction method, and notFound builds
 * the 404 case.
 */
package br.com.ralronex.tributos.exception;

import br.com.ralronex.core.exception.RestException;

import org.springframework.http.HttpStatus;

public class FormaCorrecaoException extends RestException {
    public FormaCorrecaoException(HttpStatus status, String message) {
        super(status, message);
    }

    /**
     * Builds a 404 naming the debt, entity and year; %d prints "null" for a null argument instead
     * of throwing.
     */
    public static FormaCorrecaoException notFound(Long idDivida, Long entidade, Long exercicio) {
        return new FormaCorrecaoException(
                HttpStatus.NOT_FOUND,
                String.format(
                        "Não foi possível encontrar uma forma de correção para a dívida %d ou para a entidade %d no exercício %d.",
                        idDivida, entidade, exercicio
                )
        );
    }
}

/*
 * Unchecked exception that Spring answers with HTTP 404; its message names the id of the débito
 * not found.
 */
package br.com.ralronex.tributos.service.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class DebitoNotFoundException extends RuntimeException {

    public DebitoNotFoundException(Long idDebito) {
        super(String.format("Débito %d não encontrado.", idDebito));
    }
}

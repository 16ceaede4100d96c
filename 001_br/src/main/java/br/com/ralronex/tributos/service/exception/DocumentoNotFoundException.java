/*
 * Unchecked exception that Spring answers with HTTP 404; its message names the id of the documento
 * not found.
 */
package br.com.ralronex.tributos.service.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class DocumentoNotFoundException extends RuntimeException {

    public DocumentoNotFoundException(Long idDocumento) {
        super(String.format("Documento %d não encontrado.", idDocumento));
    }
}

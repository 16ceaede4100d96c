/*
 * Reports that no ITBI exists for a sequence number, and Spring answers the request with 404
 * through the ResponseStatus annotation.
 */
package br.com.ralronex.tributos.service.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class ImobiliarioItbiNotFound extends RuntimeException {

    public ImobiliarioItbiNotFound(Long idSequencia) {
        super(String.format("Não foi encontrado ITBI com sequência %d", idSequencia));
    }
}

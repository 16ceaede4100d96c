package br.com.ralronex.tributos.service.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The petição cannot be sent to the procuradoria; the sending transaction does not roll back on it.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class EnvioArquivoProcuradoriaException extends RuntimeException {

    public EnvioArquivoProcuradoriaException(String message) {
        super(message);
    }
}

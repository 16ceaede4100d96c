package br.com.ralronex.tributos.exception;

/**
 * The monetary update could not be obtained from the remote tax service.
 */
public class AtualizacaoMonetariaException extends RuntimeException {

    public AtualizacaoMonetariaException(String message) {
        super(message);
    }
}

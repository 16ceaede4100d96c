package br.com.ralronex.tributos.service.exception;

/**
 * The boleto has no bar code.
 */
public class CodigoBarrasException extends RuntimeException {

    public CodigoBarrasException() {
        super("Código de barras do boleto não informado");
    }
}

package br.com.ralronex.tributos.service.exception;

/**
 * The default payment form parameter is not configured.
 */
public class FormaPagamentoPadraoNotFoundException extends RuntimeException {

    public FormaPagamentoPadraoNotFoundException() {
        super("Forma de pagamento padrão não configurada");
    }
}

package br.com.ralronex.tributos.service.exception;

/**
 * No boleto model is configured for the debt's divida and payment form.
 */
public class ModeloBoletoNotFoundException extends RuntimeException {

    public ModeloBoletoNotFoundException(Long entidade, Long exercicio, Long divida, Long formaPagamento) {
        super(String.format("Modelo de boleto não configurado para a dívida %d e forma de pagamento %d no exercício %d da entidade %d",
            divida, formaPagamento, exercicio, entidade));
    }
}

package br.com.ralronex.tributos.service.exception;

/**
 * The divida does not accept the payment form, or the payment form can no longer be used.
 */
public class DividaFormaPagamentoException extends RuntimeException {

    private static final String VENCIMENTO_ANTERIOR_ATUAL = "A forma de pagamento %d disponível na web é cota única e tem vencimento anterior à data atual.";

    public DividaFormaPagamentoException(String message) {
        super(message);
    }

    public DividaFormaPagamentoException(Long divida, Long formaPagamento) {
        this(String.format("A dívida %d não possui a forma de pagamento %d configurada", divida, formaPagamento));
    }

    public static DividaFormaPagamentoException vencimentoAnteriorAtual(Long formaPagamento) {
        return new DividaFormaPagamentoException(String.format(VENCIMENTO_ANTERIOR_ATUAL, formaPagamento));
    }
}

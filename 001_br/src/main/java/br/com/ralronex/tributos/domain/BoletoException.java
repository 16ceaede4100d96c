package br.com.ralronex.tributos.domain;

/**
 * Falha na geração ou no registro de um boleto. As fábricas devolvem a exceção, sem lançá-la.
 */
public class BoletoException extends RuntimeException {

    private static final String DEBITO_BOLETO_NAO_ENCONTRADO = "Não foi encontrado débito para a geração do boleto.";

    public BoletoException(String mensagem) {
        super(mensagem);
    }

    public static BoletoException debitoBoletoNotFound() {
        return new BoletoException(DEBITO_BOLETO_NAO_ENCONTRADO);
    }
}

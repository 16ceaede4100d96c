/*
 * Unchecked error carrying one fixed message: a convênio can be set to register boletos online
 * only for a short list of supported banks.
 */
package br.com.ralronex.tributos.service.exception;

public class ConvenioNaoSuportaRegistroOnlineException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConvenioNaoSuportaRegistroOnlineException() {
        super("Não é possível configurar o convênio para registrar boleto online para banco que não seja 'Banco do Brasil', 'Caixa Econômica Federal', 'Sicredi', 'Bradesco' e 'Cresol'.");
    }
}

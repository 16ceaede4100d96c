/*
 * Unchecked exception without @ResponseStatus, whose message carries the boleto model number.
 */
package br.com.ralronex.tributos.service.exception;

/**
 * The boleto model has no convênio.
 */
public class ConvenioBoletoNotFoundException extends RuntimeException {

    public ConvenioBoletoNotFoundException(Long modeloBoleto) {
        super(String.format("Convênio não informado para o modelo de boleto %d", modeloBoleto));
    }
}

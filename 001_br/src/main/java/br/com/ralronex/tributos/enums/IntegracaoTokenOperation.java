/*
 * Two operation kinds, PIX and BOLETO, with no extra data.
 */
package br.com.ralronex.tributos.enums;

public enum IntegracaoTokenOperation {
    PIX,
    BOLETO;
}

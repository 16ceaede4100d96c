/*
 * Bank webhook kinds handled; PIX_PAGO is the only constant.
 */
package br.com.ralronex.tributos.domain;

public enum WebhookBancario {

    PIX_PAGO

}

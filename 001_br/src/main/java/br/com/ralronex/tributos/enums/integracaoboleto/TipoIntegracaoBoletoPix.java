/*
 * Names the boleto and Pix integration operations; the constants carry no data.
 */
package br.com.ralronex.tributos.enums.integracaoboleto;

public enum TipoIntegracaoBoletoPix {
    GERA_BOLETO,
    GERA_PIX,
    CONSULTA_PIX_E2E,
    CONSULTA_PIX_TXID,
    ALTERA_CODIGO_BARRAS_QR_CODE
}

package br.com.ralronex.tributos.enums;

/**
 * Action recorded in the history of a service session (atendimento).
 */
public enum TipoAcaoAtendimento {
    GERACAO_BOLETO,
    GERACAO_BOLETO_ESPECIAL,
    GERACAO_DEBITO,
    GERACAO_DOCUMENTO,
    GERACAO_PARCELAMENTO,
    GERACAO_PROJETO,
    GERACAO_REQUERIMENTO,
    FECHAMENTO
}

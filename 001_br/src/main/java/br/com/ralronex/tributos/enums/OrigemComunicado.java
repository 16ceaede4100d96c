package br.com.ralronex.tributos.enums;

/**
 * Where a comunicado was generated from; stored by name.
 */
public enum OrigemComunicado {
    GERACAO_MANUAL,
    CONSULTA_DEBITO,
    GERACAO_CDA,
    LIVRO_DA,
    SIMULACAO_CALCULO
}

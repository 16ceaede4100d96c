package br.com.ralronex.tributos.dto;

/**
 * Como o valor negociado abateu a parcela: por inteiro ou só em parte.
 */
public enum StatusPagamentoNegociado {
    TOTAL,
    PARCIAL
}

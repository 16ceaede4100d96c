package br.com.ralronex.tributos.dto;

/**
 * Situação dos débitos de um cadastro: com débito vencido, só com débitos a vencer, ou sem débito.
 */
public enum TipoSituacaoDebitoCadastro {
    VENCIDO,
    NAO_VENCIDO,
    SEM_DEBITO
}

package br.com.ralronex.tributos.enums;

/**
 * Carnê generation state of a calculated cadastro; stored by name.
 */
public enum SituacaoGeracaoCarne {
    PENDENTE,
    GERADO,
    ERRO
}

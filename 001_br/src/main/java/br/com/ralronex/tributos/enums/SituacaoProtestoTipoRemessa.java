package br.com.ralronex.tributos.enums;

/**
 * Kind of file sent to the protest registry; R is the remessa of new titles. Stored by name.
 */
public enum SituacaoProtestoTipoRemessa {
    R
}

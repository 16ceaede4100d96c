package br.com.ralronex.tributos.enums;

/**
 * Where a property valuation came from; CALCULO when the tax calculation produced it. Stored by
 * name.
 */
public enum Origem {
    CALCULO
}

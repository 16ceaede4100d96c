package br.com.ralronex.tributos.util;

/**
 * Constantes dos cálculos de valores monetários.
 */
public final class CalculoValoresConstants {

    /**
     * Casas decimais dos valores em reais.
     */
    public static final Integer QUANTIDADE_CASAS_DECIMAIS = 2;

    private CalculoValoresConstants() {
    }
}

/*
 * Static BigDecimal helpers for rounding, truncating and splitting a value into equal shares.
 */
package br.com.ralronex.tributos.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class CalculoUtils {

  private CalculoUtils() {
  }

  public static BigDecimal arredonda(BigDecimal valor, Integer casasDecimais) {
    // Rounds twice: first to 4 places with HALF_DOWN, then to casasDecimais with HALF_EVEN, so
    // 2.12345 becomes 2.1234 and then 2.12.
    return valor.setScale(4, RoundingMode.HALF_DOWN).setScale(casasDecimais, RoundingMode.HALF_EVEN);
  }

  public static BigDecimal arredonda(BigDecimal valor) {
    return arredonda(valor, CalculoValoresConstants.QUANTIDADE_CASAS_DECIMAIS);
  }

  public static BigDecimal divideETruncaValor(BigDecimal valor, Integer divisor, Integer casasDecimais) {
    return valor.divide(BigDecimal.valueOf(divisor), casasDecimais, RoundingMode.DOWN);
  }

  /**
   * Returns one share plus the whole remainder. Splitting 10 into 3 at 2 places truncates each
   * share to 3.33, adds the leftover 10 − 9.99 = 0.01 and returns 3.34.
   */
  public static BigDecimal divideESomaValorDiferenca(BigDecimal valor, Integer quantidade, Integer casasDecimais) {
    BigDecimal quantidadeCalculo = BigDecimal.valueOf(quantidade);
    BigDecimal valorIndividual = divideETruncaValor(valor, quantidade, casasDecimais);
    BigDecimal valorDiferenca = valor.subtract(valorIndividual.multiply(quantidadeCalculo));
    return valorIndividual.add(valorDiferenca);
  }

  public static BigDecimal trunca(BigDecimal valor, Integer casasDecimais) {
    return valor.setScale(casasDecimais, RoundingMode.DOWN);
  }
}

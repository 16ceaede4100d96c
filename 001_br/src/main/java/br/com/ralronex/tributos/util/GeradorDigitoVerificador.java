/*
 * Computes a modulo-11 check digit by weighting the digits from the rightmost one with 2 to 9,
 * restarting at 2 after 9.
 */
package br.com.ralronex.tributos.util;

public final class GeradorDigitoVerificador {

  private GeradorDigitoVerificador() {
  }

  private static final Integer MODULO = 11;
  private static final Integer MAIOR_MULTIPLICADOR = 9;
  private static final Integer MENOR_MULTIPLICADOR = 2;

  public static Integer geradorDigitoVerificadorMod11(String codigoSemDigitoVerificador) {
    Integer soma = 0;
    Integer multiplicador = MENOR_MULTIPLICADOR;

    for (int i = codigoSemDigitoVerificador.length() - 1; i >= 0; i--) {
      soma += Character.getNumericValue(codigoSemDigitoVerificador.charAt(i)) * multiplicador;
      if (MAIOR_MULTIPLICADOR.equals(multiplicador)){
        multiplicador = 1;
      }
      multiplicador++;
    }

    // Returns 11 minus the remainder. For "12", 2×2 + 1×3 = 7, which gives 4. Remainders 0 and 1
    // come back as 11 and 10, unchanged.
    return MODULO - (soma - (MODULO * (soma / MODULO)));
  }
}

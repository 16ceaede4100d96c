package br.com.ralronex.tributos.calculo.domain;

import java.util.stream.Stream;

import lombok.Getter;

/**
 * Whose dynamic field a script reads: campo(cadastro, "x"), campo(segmento, "x") or
 * campo(testada, "x"). The value is the word used in the script.
 */
@Getter
public enum TipoCampoDinamico {
  CADASTRO("cadastro"),
  SEGMENTO("segmento"),
  TESTADA("testada");

  private final String valor;

  TipoCampoDinamico(String valor) {
    this.valor = valor;
  }

  /**
   * The constant for the script word, ignoring case; null for an unknown word.
   */
  public static TipoCampoDinamico fromValue(String valor) {
    return Stream.of(values())
        .filter(tipo -> tipo.getValor().equalsIgnoreCase(valor))
        .findFirst()
        .orElse(null);
  }
}

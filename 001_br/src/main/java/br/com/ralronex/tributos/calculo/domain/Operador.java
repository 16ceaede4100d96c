/*
 * Comparison operators, each pairing an SQL-style symbol with a Portuguese display label.
 */
package br.com.ralronex.tributos.calculo.domain;

import lombok.Getter;

@Getter
public enum Operador {
  IGUAL("=", "Igual"),
  MAIOR(">", "Maior"),
  MENOR("<", "Menor"),
  MAIOR_OU_IGUAL(">=", "Maior ou Igual"),
  MENOR_OU_IGUAL("<=", "Menor ou Igual"),
  IN("IN", "Está em"),
  NOT_IN("NOT IN", "Não está em"),
  IS_NOT_NULL("IS NOT NULL", "Não contém em"),
  IS_NULL("IS NULL", "Contém em");

  /**
   * Includes multi-word tokens such as NOT IN and IS NOT NULL.
   */
  private final String simbolo;
  private final String descricao;

  Operador(String simbolo, String descricao) {
    this.simbolo = simbolo;
    this.descricao = descricao;
  }

}

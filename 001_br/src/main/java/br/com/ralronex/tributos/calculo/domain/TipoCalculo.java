package br.com.ralronex.tributos.calculo.domain;

import lombok.Getter;

/**
 * SIMPLES calculations are run for a few cadastros, keep the trace of each line and constitute
 * their debts right after generating them; GERAL calculations go through print lots and carnês.
 */
@Getter
public enum TipoCalculo {
  SIMPLES("Simples"),
  GERAL("Geral");

  private final String descricao;

  TipoCalculo(String descricao) {
    this.descricao = descricao;
  }
}

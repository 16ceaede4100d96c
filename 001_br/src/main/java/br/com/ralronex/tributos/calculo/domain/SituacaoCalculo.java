package br.com.ralronex.tributos.calculo.domain;

import lombok.Getter;

/**
 * Life of a calculation: simulation, debt generation, print lots and carnês, print-shop file. The
 * column keeps the constant name.
 */
@Getter
public enum SituacaoCalculo {
  GERANDO_SIMULACAO("Gerando simulação"),
  SIMULACAO_GERADA("Simulação gerada"),
  ERRO_SIMULACAO("Erro na simulação"),
  SIMULACAO_CANCELADA("Simulação cancelada"),
  GERANDO_DEBITO("Gerando débitos"),
  DEBITO_GERADO("Débitos gerados"),
  ERRO_GERACAO_DEBITO("Erro na geração dos débitos"),
  LOTE_GERADO("Lotes de impressão gerados"),
  GERANDO_CARNE("Gerando carnês"),
  CARNE_GERADO("Carnês gerados"),
  ERRO_GERACAO_CARNE("Erro na geração dos carnês"),
  ARQUIVO_GERADO("Arquivo da gráfica gerado");

  private final String descricao;

  SituacaoCalculo(String descricao) {
    this.descricao = descricao;
  }
}

package br.com.ralronex.tributos.calculo.domain;

import lombok.Getter;

/**
 * State of the print-shop file of a print lot. The column keeps the constant name.
 */
@Getter
public enum SituacaoLoteGeracaoArquivo {
  GERANDO_ARQUIVO("Gerando arquivo"),
  ARQUIVO_GERADO("Arquivo gerado"),
  ERRO_GERACAO("Erro na geração do arquivo");

  private final String descricao;

  SituacaoLoteGeracaoArquivo(String descricao) {
    this.descricao = descricao;
  }
}

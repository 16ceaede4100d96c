/*
 * Classifies the state of a processed message by a one-letter code and a description, and answers
 * whether that state lets an item be written off or verified. Jackson reads the enum through
 * fromValue and writes it through getCodigo, so JSON carries only the code; lookups go through the
 * shared ENUM_VALUES map.
 */
package br.com.ralronex.tributos.domain.tipomensagem;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum ClassificacaoTipoMensagem implements EnumConverter<ClassificacaoTipoMensagem, String> {
  IMPORTADO("I", "Importado"),
  VERIFICADO("V", "Verificado"),
  PAGO("P", "Pago"),
  DESCONTO_CONCEDIDO("D", "Desconto Concedido"),
  CREDITO_CONTRIBUINTE("C", "Lançado Crédito ao Contribuinte"),
  CREDITO_CONCEDIDO("X", "Crédito Concedido"),
  PAGO_DUPLICIDADE("A", "Pago em Duplicidade"),
  ERRO("E", "Erro"),
  OCORRENCIA("O", "Ocorrência");


  public static final EnumValues<ClassificacaoTipoMensagem, String> ENUM_VALUES =
      EnumUtils.getEnumValuesMap(ClassificacaoTipoMensagem.class);

  private final String codigo;

  private final String descricao;

  @JsonCreator
  public static ClassificacaoTipoMensagem fromValue(String codigo) {
    return ENUM_VALUES.getEnum(codigo);
  }

  @Override
  public String getValue() {
    return this.codigo;
  }

  @JsonValue
  public String getCodigo() {
    return codigo;
  }

  public String getDescricao() {
    return descricao;
  }

  /**
   * True only for VERIFICADO, DESCONTO_CONCEDIDO and PAGO_DUPLICIDADE; IMPORTADO, for instance,
   * returns false.
   */
  public Boolean permiteBaixa() {
    return Arrays
        .asList(VERIFICADO, DESCONTO_CONCEDIDO, PAGO_DUPLICIDADE)
        .contains(this);
  }

  /**
   * False only for PAGO and OCORRENCIA, so ERRO and VERIFICADO still return true.
   */
  public Boolean permiteVerificacao() {
    return !this.equals(PAGO) && !this.equals(OCORRENCIA);
  }
}

/*
 * Lists message types with numeric codes and texts, some of which hold String.format specifiers.
 * Codes are sparse, so the ordinal differs from the code: BOLETO_VALIDADO has ordinal 4 but code
 * 11. fromValue resolves a Long code through ENUM_VALUES, and Jackson writes each constant as that
 * number.
 */
package br.com.ralronex.tributos.domain.tipomensagem;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum TipoMensagemEnum implements EnumConverter<TipoMensagemEnum, Long> {
  ERRO_NAO_IDENTIFICADO(1L, "Não foi possível identificar o Erro."),
  /**
   * Four %d slots: String.format(descricao, 1, 3, 2, 2) gives "Boleto 1/3 Pago com sucesso.
   * Pagamento 2/2", while a non-integer argument throws IllegalFormatConversionException.
   */
  PAGO_COM_SUCESSO(2L, "Boleto %d/%d Pago com sucesso. Pagamento %d/%d"),
  BOLETO_PAGO_DUPLICIDADE(3L, "Pagamento em Duplicidade"),
  BOLETO_NAO_IDENTIFICADO(4L, "Boleto não Encontrado"),
  BOLETO_VALIDADO(11L, "Validado com Sucesso"),
  IMPORTADO(13L, "Importado com Sucesso"),
  /**
   * %.2f rounds the amount to two decimals under the default locale. For example, 12.5 gives
   * "Valor Pago a Menor 12.50" with an English locale.
   */
  BOLETO_PAGO_A_MENOR(19L, "Valor Pago a Menor %.2f"),
  DESCONTO_CONCEDIDO(20L, "Desconto concedido"),
  PAGO_COM_DESCONTO_CONCEDIDO(21L, "Boleto %d/%d Pago com desconto concedido. Pagamento %d/%d"),
  BOLETO_SEM_DEBITOS(23L, "Boleto Inconsistente"),
  BOLETO_ZERADO(24L, "Boleto sem Valores"),
  GUIA_NAO_ENCONTRADA(28L, "Não foi encontrada a guia de recolhimento"),
  RECEITA_PADRAO_NAO_ENCONTRADA(29L, "Não foi encontrada nenhuma receita padrão para a guia de recolhimento"),
  CADASTRO_MOBILIARIO_NAO_ENCONTRADO(36L, "Cadastro mobiliario não encontrado"),
  DIVIDA_SIAFI_NAO_ENCONTRADA(37L, "A dívida do SIAFI não foi definida nos parametros do sistema"),
  BOLETO_VALIDADO_PAGO_A_MAIOR(41L, "Validado com Valor Pago a Maior %.2f"),
  AUTORIZADO_PAGO_A_MENOR(42L, "Autorizado Pago a Menor"),
  DESCONTO_CONCEDIDO_AUTOMATICO(43L, "Desconto concedido automaticamente"),
  USUARIO_NAO_ENCONTRADO(44L, "Usuário %s não encontrado");

  private final Long codigo;

  @Getter
  private final String descricao;

  public static final EnumValues<TipoMensagemEnum, Long> ENUM_VALUES =
      EnumUtils.getEnumValuesMap(TipoMensagemEnum.class);

  @JsonCreator
  public static TipoMensagemEnum fromValue(Long codigo) {
    return ENUM_VALUES.getEnum(codigo);
  }

  @Override
  public Long getValue() {
    return this.codigo;
  }

  @JsonValue
  public Long getCodigo() {
    return codigo;
  }
}

/*
 * Lists the kinds of asynchronous task, each with a readable Portuguese description. A type's
 * stored value is its constant name, and fromValue maps such a name back to the constant. Renaming
 * a constant therefore stops values saved under the old name from resolving.
 */
package br.com.ralronex.tributos.domain.tarefaassincrona;

import br.com.ralronex.core.enumerable.EnumConverter;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum TipoTarefaAssincrona implements EnumConverter<TipoTarefaAssincrona, String> {

  INTEGRACAO_CONTABIL_DIA("Integração Contábil de Dias"),
  IMPRESSAO_CDA_LOTE("Impressão de Certidão de Dívida Ativa em Lote"),
  IMPRESSAO_PETICAO_LOTE("Impressão de Petições em Lote"),
  IMPRESSAO_COMUNICADO_LOTE("Impressão de Comunicado em Lote"),
  VERIFICACAO_PAGAMENTO_LOTE("Verificação Pagamento em Lote"),
  PARCELAMENTO_GERACAO_CARNE("Geração do carnê do parcelamento"),
  GERACAO_PARCELAMENTO("Geração de Parcelamento"),
  IMPRESSAO_CARNE_LOTE_PDF("Impressão do carnê em pdf"),
  GERACAO_ARQUIVO_GRAFICA("Geração arquivo da gráfica"),
  BAIXAR_LOTE_BAIXA_SANEPAR("Baixar itens do lote de baixa da sanepar"),
  VERIFICAR_LOTE_BAIXA_SANEPAR("Verificar itens do lote de baixa da sanepar"),
  ATUALIZACAO_MONETARIA_PARCELAMENTO("Atualização monetária de parcelamento");

  @Getter
  private final String descricao;

  /**
   * Scans every constant and compares the input with its name, case-sensitively.
   * "GERACAO_PARCELAMENTO" yields that constant, while its description or a null input yields null
   * rather than an exception.
   */
  public static TipoTarefaAssincrona fromValue(String value) {
    return Stream.of(TipoTarefaAssincrona.values()).filter(t -> t.getValue().equals(value))
        .findFirst().orElse(null);
  }

  @Override
  public String getValue() {
    return this.name();
  }
}

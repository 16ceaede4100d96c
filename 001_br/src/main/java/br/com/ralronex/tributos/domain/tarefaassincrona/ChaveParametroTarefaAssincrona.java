/*
 * Collects the string keys under which asynchronous tasks store their parameters, each key listed
 * under a comment naming the task type that uses it. Only the stored string matters at runtime:
 * the PDF carnê print and print-shop file keys keep the CHAVE_ prefix in their value, while the
 * other keys drop it.
 */
package br.com.ralronex.tributos.domain.tarefaassincrona;

public final class ChaveParametroTarefaAssincrona {

  //TIPO_INTEGRACAO_CONTABIL_DIA

  public static final String CHAVE_DATA_INTEGRACAO_CONTABIL = "DATA_INTEGRACAO";

  //TIPO_IMPRESSAO_CDA_LOTE

  public static final String CHAVE_ID_LOTE_CDA = "ID_LOTE_CDA";

  //TIPO_IMPRESSAO_PETICAO_LOTE

  public static final String CHAVE_ID_LOTE_PETICAO = "ID_LOTE_PETICAO";

  //TIPO_IMPRESSAO_COMUNICADO_LOTE

  public static final String CHAVE_ID_LOTE_COMUNICADO = "ID_LOTE_COMUNICADO";

  //TIPO_VERIFICACAO_PAGAMENTO_LOTE

  public static final String CHAVE_ID_PAGAMENTO_LOTE = "ID_PAGAMENTO_LOTE";

  //TIPO_PARCELAMENTO_GERACAO_CARNE

  public static final String CHAVE_ID_PARCELAMENTO = "ID_PARCELAMENTO";
  
  //GERACAO PARCELAMENTO ASSINCRONO

  public static final String CHAVE_ID_PARCELAMENTO_ASSINCRONO = "ID_PARCELAMENTO_ASSINCRONO";
  
  //IMPRESSAO CARNE LOTE PDF

  public static final String CHAVE_ID_IMPRESSAO_CARNE_LOTE_PDF = "CHAVE_ID_IMPRESSAO_CARNE_LOTE_PDF";
  
  //GERACAO ARQUIVO GRAFICA

  public static final String CHAVE_ID_GERACAO_ARQUIVO_GRAFICA = "CHAVE_ID_GERACAO_ARQUIVO_GRAFICA";

  //ATUALIZACAO_MONETARIA_PARCELAMENTO
  
  public static final String CHAVE_ANO = "ANO";
  
  /**
   * CHAVE_ANO and CHAVE_MES go together, so a monetary update of an installment plan is
   * parameterised by both a year and a month.
   */
  public static final String CHAVE_MES = "MES";

  private ChaveParametroTarefaAssincrona() {
  }

}

package br.com.ralronex.tributos.domain.tarefaassincrona;

/**
 * State of one execution of an async task. The column keeps the constant name, which the task
 * search compares as text.
 */
public enum SituacaoTarefaAssincrona {

  PROCESSANDO,
  FINALIZADO,
  ERRO

}

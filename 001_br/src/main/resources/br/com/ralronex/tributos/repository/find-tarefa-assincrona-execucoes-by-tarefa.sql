select execucao.id as id,
       execucao.tarefaassincrona as tarefa,
       execucao.situacao as situacao,
       execucao.datainicio as datainicio,
       execucao.datafim as datafim,
       execucao.mensagemerro as mensagemerro
  from tarefaassincronaexecucao execucao
 where execucao.tarefaassincrona = :tarefa
 order by execucao.datainicio desc nulls last, execucao.id desc

select tarefa.id as id,
       tarefa.tipo as tipo,
       execucao.id as idexecucao,
       execucao.situacao as situacao,
       execucao.datainicio as datainicio,
       execucao.datafim as datafim,
       execucao.mensagemerro as mensagemerro
  from tarefaassincrona tarefa
  left join tarefaassincronaexecucao execucao
         on execucao.id = (select ultima.id
                             from tarefaassincronaexecucao ultima
                            where ultima.tarefaassincrona = tarefa.id
                            order by ultima.datainicio desc nulls last, ultima.id desc
                            limit 1)

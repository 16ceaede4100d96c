select td.iddebito as iddebito,
       tdr.receita as tributo,
       r.descricao as descricaotributo,
       tdr.ordem as ordem,
       tdr.valorreceita as valortributo,
       tdr.valorrenuncia as valorrenuncia,
       tdr.valorbasecalculo as valorbasecalculo
  from tribdebito td
  join tribdebitoreceita tdr on tdr.entidade = td.entidade
                            and tdr.exercicio = td.exercicio
                            and tdr.tipocadastro = td.tipocadastro
                            and tdr.cadastrogeral = td.cadastrogeral
                            and tdr.guiarecolhimento = td.guiarecolhimento
                            and tdr.subdivida = td.subdivida
  left join tribreceita r on r.entidade = td.entidade
                         and r.exercicio = td.exercicio
                         and r.receita = tdr.receita
 where td.iddebito = :id
 order by tdr.ordem, tdr.receita

select parc.idparcelamento as idparcelamento
  from tribparcelamento parc
 where parc.idparcelamento = ?
   and exists (select 1
                 from tribparcelamentodebitoorigem tpdo
                 join tribdebito td on td.iddebito = tpdo.iddebitonovo
                 join tribdebitoparcela tdp on tdp.entidade = td.entidade
                                           and tdp.exercicio = td.exercicio
                                           and tdp.tipocadastro = td.tipocadastro
                                           and tdp.cadastrogeral = td.cadastrogeral
                                           and tdp.guiarecolhimento = td.guiarecolhimento
                                           and tdp.subdivida = td.subdivida
                where tpdo.idparcelamento = parc.idparcelamento)
   and not exists (select 1
                     from tribparcelamentodebitoorigem tpdo
                     join tribdebito td on td.iddebito = tpdo.iddebitonovo
                     join tribdebitoparcela tdp on tdp.entidade = td.entidade
                                               and tdp.exercicio = td.exercicio
                                               and tdp.tipocadastro = td.tipocadastro
                                               and tdp.cadastrogeral = td.cadastrogeral
                                               and tdp.guiarecolhimento = td.guiarecolhimento
                                               and tdp.subdivida = td.subdivida
                     join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
                     join tribtiposituacaoparcela ttsp on ttsp.tiposituacaoparcela = tsp.tiposituacaoparcela
                    where tpdo.idparcelamento = parc.idparcelamento
                      and ttsp.tipo = 'A')

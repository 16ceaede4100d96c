select td.iddebito as iddebito,
       td.entidade as entidade,
       td.exercicio as exercicio,
       td.tipocadastro as tipocadastro,
       td.cadastrogeral as cadastrogeral,
       cg.pessoa as pessoa,
       td.guiarecolhimento as divida,
       g.descricao as descricaodivida,
       td.subdivida as subdivida,
       tdp.parcela as parcela,
       tdpr.iddebitoparcelareceita as iddebitoparcelareceita,
       tdpr.receita as tributo,
       r.descricao as descricaotributo,
       td.datalancamento as datalancamento,
       tdp.datavencimento as datavencimento,
       td.dataprimeiraparcela as dataprimeiraparcela,
       tdp.situacaolegal as situacaolegal,
       tdpr.valor as valorprincipal,
       td.formacorrecao as formacorrecao,
       td.parcelado as parcelado,
       td.reparcelado as reparcelado,
       tsp.tiposituacaoparcela as tiposituacaoparcela,
       tsp.descricao as situacaodebitodescricao,
       tdp.idprotesto as idprotesto,
       td.idparcelamento as idparcelamento
  from tribdebito td
 inner join tribdebitoparcela tdp on tdp.entidade = td.entidade
                                 and tdp.exercicio = td.exercicio
                                 and tdp.tipocadastro = td.tipocadastro
                                 and tdp.cadastrogeral = td.cadastrogeral
                                 and tdp.guiarecolhimento = td.guiarecolhimento
                                 and tdp.subdivida = td.subdivida
 inner join tribdebitoparcelareceita tdpr on tdpr.entidade = tdp.entidade
                                         and tdpr.exercicio = tdp.exercicio
                                         and tdpr.tipocadastro = tdp.tipocadastro
                                         and tdpr.cadastrogeral = tdp.cadastrogeral
                                         and tdpr.guiarecolhimento = tdp.guiarecolhimento
                                         and tdpr.subdivida = tdp.subdivida
                                         and tdpr.parcela = tdp.parcela
 inner join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
 inner join tribtiposituacaoparcela ttsp on ttsp.tiposituacaoparcela = tsp.tiposituacaoparcela
  left join tribcadastrogeral cg on cg.tipocadastro = td.tipocadastro
                                and cg.cadastrogeral = td.cadastrogeral
  left join tribguiarecolhimento g on g.entidade = td.entidade
                                  and g.exercicio = td.exercicio
                                  and g.guiarecolhimento = td.guiarecolhimento
  left join tribreceita r on r.entidade = tdpr.entidade
                         and r.exercicio = tdpr.exercicio
                         and r.receita = tdpr.receita
 where td.entidade = :ENTIDADEPRINCIPAL
   and ttsp.tipo = 'A'
   and :Filtros
 order by td.exercicio, td.guiarecolhimento, td.subdivida, tdp.parcela, tdpr.receita

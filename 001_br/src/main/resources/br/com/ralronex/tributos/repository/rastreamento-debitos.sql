select tdp.entidade as entidade,
       tdp.exercicio as exercicio,
       tdp.tipocadastro as tipoCadastro,
       tdp.cadastrogeral as cadastroGeral,
       tdp.guiarecolhimento as divida,
       tdp.subdivida as subDivida,
       tdp.datavencimento as dataVencimento,
       (select max(tcd.idcontencioso)
          from tribcontenciosodebito tcd
         where tcd.situacao = 'A'
           and tcd.entidade = tdp.entidade
           and tcd.exercicio = tdp.exercicio
           and tcd.tipocadastro = tdp.tipocadastro
           and tcd.cadastrogeral = tdp.cadastrogeral
           and tcd.guiarecolhimento = tdp.guiarecolhimento
           and tcd.subdivida = tdp.subdivida) as idContencioso,
       case when tsp.tiposituacaoparcela = 22 then true else false end as recursoAdministrativo,
       (select coalesce(sum(tdpr.valor + coalesce(tdpr.valorjuros, 0) + coalesce(tdpr.valormulta, 0)
                            + coalesce(tdpr.valorcorrecao, 0) - coalesce(tdpr.valordesconto, 0)), 0)
          from tribdebitoparcelareceita tdpr
         where tdpr.entidade = tdp.entidade
           and tdpr.exercicio = tdp.exercicio
           and tdpr.tipocadastro = tdp.tipocadastro
           and tdpr.cadastrogeral = tdp.cadastrogeral
           and tdpr.guiarecolhimento = tdp.guiarecolhimento
           and tdpr.subdivida = tdp.subdivida
           and tdpr.parcela = tdp.parcela) as valor,
       td.parcelado as parcelado,
       td.reparcelado as reparcelado
  from tribcadastrogeral cg
 inner join tribdebito td on td.tipocadastro = cg.tipocadastro
                         and td.cadastrogeral = cg.cadastrogeral
 inner join tribdebitoparcela tdp on tdp.entidade = td.entidade
                                 and tdp.exercicio = td.exercicio
                                 and tdp.tipocadastro = td.tipocadastro
                                 and tdp.cadastrogeral = td.cadastrogeral
                                 and tdp.guiarecolhimento = td.guiarecolhimento
                                 and tdp.subdivida = td.subdivida
 inner join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
 inner join tribtiposituacaoparcela ttsp on ttsp.tiposituacaoparcela = tsp.tiposituacaoparcela
 where cg.idkey = :id
   and ttsp.tipo = 'A'
   and td.constituido = 'S'
 order by tdp.exercicio, tdp.guiarecolhimento, tdp.subdivida, tdp.parcela

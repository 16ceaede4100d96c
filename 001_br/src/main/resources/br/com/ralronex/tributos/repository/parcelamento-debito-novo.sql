select td.iddebito as iddebito,
       td.entidade as entidade,
       td.exercicio as exercicio,
       td.tipocadastro as tipocadastro,
       td.cadastrogeral as cadastrogeral,
       td.guiarecolhimento as guiarecolhimento,
       g.descricao as descricaoguiarecolhimento,
       td.subdivida as subdivida,
       (select string_agg(distinct tsp.descricao, ', ')
          from tribdebitoparcela tdp
          join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
         where tdp.entidade = td.entidade
           and tdp.exercicio = td.exercicio
           and tdp.tipocadastro = td.tipocadastro
           and tdp.cadastrogeral = td.cadastrogeral
           and tdp.guiarecolhimento = td.guiarecolhimento
           and tdp.subdivida = td.subdivida) as situacao,
       coalesce(sum(tdpr.valor), 0) as valor,
       coalesce(sum(tdpr.valorjuros), 0) as valorjuros,
       coalesce(sum(tdpr.valormulta), 0) as valormulta,
       coalesce(sum(tdpr.valorcorrecao), 0) as valorcorrecao,
       coalesce(sum(tdpr.valor + coalesce(tdpr.valorjuros, 0) + coalesce(tdpr.valormulta, 0)
                    + coalesce(tdpr.valorcorrecao, 0) - coalesce(tdpr.valordesconto, 0)), 0) as valoravista
  from (select distinct iddebitonovo, idparcelamento from tribparcelamentodebitoorigem) tpdo
 inner join tribdebito td on td.iddebito = tpdo.iddebitonovo
  left join tribguiarecolhimento g on g.entidade = td.entidade
                                  and g.exercicio = td.exercicio
                                  and g.guiarecolhimento = td.guiarecolhimento
  left join tribdebitoparcelareceita tdpr on tdpr.entidade = td.entidade
                                         and tdpr.exercicio = td.exercicio
                                         and tdpr.tipocadastro = td.tipocadastro
                                         and tdpr.cadastrogeral = td.cadastrogeral
                                         and tdpr.guiarecolhimento = td.guiarecolhimento
                                         and tdpr.subdivida = td.subdivida
 where tpdo.idparcelamento = ?
 group by td.iddebito, td.entidade, td.exercicio, td.tipocadastro, td.cadastrogeral,
          td.guiarecolhimento, g.descricao, td.subdivida
 order by td.exercicio, td.guiarecolhimento, td.subdivida

select tpdo.idparcelamento as idparcelamento,
       td.iddebito as iddebito,
       td.entidade as entidade,
       td.exercicio as exercicio,
       td.tipocadastro as tipocadastro,
       td.cadastrogeral as cadastrogeral,
       td.guiarecolhimento as guiarecolhimento,
       td.subdivida as subdivida,
       parc.numerocontrato as numerocontrato,
       parc.anocontrato as anocontrato,
       tdp.parcela as parcela,
       tdp.datavencimento as datavencimento,
       (select max(pag.datapagamento)
          from tribdebitoparcelareceita tdpr2
          join tribpagamentodebito tpd on tpd.iddebitoparcelareceita = tdpr2.iddebitoparcelareceita
          join tribpagamentobloqueto tpb on tpb.idpagamentobloqueto = tpd.idpagamentobloqueto
          join tribpagamento pag on pag.entidade = tpb.entidade
                                and pag.exerciciopagamento = tpb.exerciciopagamento
                                and pag.pagamento = tpb.pagamento
         where tdpr2.entidade = tdp.entidade
           and tdpr2.exercicio = tdp.exercicio
           and tdpr2.tipocadastro = tdp.tipocadastro
           and tdpr2.cadastrogeral = tdp.cadastrogeral
           and tdpr2.guiarecolhimento = tdp.guiarecolhimento
           and tdpr2.subdivida = tdp.subdivida
           and tdpr2.parcela = tdp.parcela
           and coalesce(tpd.estorno, false) = false) as datapagamento,
       tdp.situacaodebito as situacaodebito,
       tsp.descricao as descricaosituacao,
       tsp.tiposituacaoparcela as tiposituacaoparcela,
       case when ttsp.tipo = 'A' then true else false end as aberto,
       coalesce(sum(tdpr.valor), 0) as valor,
       coalesce(sum(tdpr.valorjuros), 0) as valorjuros,
       coalesce(sum(tdpr.valormulta), 0) as valormulta,
       coalesce(sum(tdpr.valorcorrecao), 0) as valorcorrecao,
       coalesce(sum(tdpr.valor + coalesce(tdpr.valorjuros, 0) + coalesce(tdpr.valormulta, 0)
                    + coalesce(tdpr.valorcorrecao, 0) - coalesce(tdpr.valordesconto, 0)), 0) as valortotal
  from (select distinct iddebitonovo, idparcelamento from tribparcelamentodebitoorigem) tpdo
 inner join tribparcelamento parc on parc.idparcelamento = tpdo.idparcelamento
 inner join tribdebito td on td.iddebito = tpdo.iddebitonovo
 inner join tribdebitoparcela tdp on tdp.entidade = td.entidade
                                 and tdp.exercicio = td.exercicio
                                 and tdp.tipocadastro = td.tipocadastro
                                 and tdp.cadastrogeral = td.cadastrogeral
                                 and tdp.guiarecolhimento = td.guiarecolhimento
                                 and tdp.subdivida = td.subdivida
  left join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
  left join tribtiposituacaoparcela ttsp on ttsp.tiposituacaoparcela = tsp.tiposituacaoparcela
  left join tribdebitoparcelareceita tdpr on tdpr.entidade = tdp.entidade
                                         and tdpr.exercicio = tdp.exercicio
                                         and tdpr.tipocadastro = tdp.tipocadastro
                                         and tdpr.cadastrogeral = tdp.cadastrogeral
                                         and tdpr.guiarecolhimento = tdp.guiarecolhimento
                                         and tdpr.subdivida = tdp.subdivida
                                         and tdpr.parcela = tdp.parcela
 where tpdo.idparcelamento in (:ids)
 group by tpdo.idparcelamento, td.iddebito, td.entidade, td.exercicio, td.tipocadastro, td.cadastrogeral,
          td.guiarecolhimento, td.subdivida, parc.numerocontrato, parc.anocontrato, tdp.entidade, tdp.exercicio,
          tdp.tipocadastro, tdp.cadastrogeral, tdp.guiarecolhimento, tdp.subdivida, tdp.parcela,
          tdp.datavencimento, tdp.situacaodebito, tsp.descricao, tsp.tiposituacaoparcela, ttsp.tipo
 order by tpdo.idparcelamento, td.iddebito, tdp.parcela

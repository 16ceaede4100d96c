select
       td.iddebito as iddebito,
       tdpr.iddebitoparcelareceita as iddebitoparcelareceita,
       cg.pessoa as pessoa,
       r.id as idtributo,
       'P' as classificacaotributo,
       coalesce(tpd.situacaolegal, tdp.situacaolegal) as situacaolegal,
       md.motivodesconto as idmotivodeducao,
       md.idtipooperacaotce as idtipooperacaodeducao,
       cb.id as idcontacontabil,
       coalesce(tpd.valorprincipal, 0) as valorprincipal,
       coalesce(tpd.valorjuros, 0) as valorjuros,
       coalesce(tpd.valormulta, 0) as valormulta,
       coalesce(tpd.valorcorrecao, 0) as valorcorrecao,
       coalesce(tpd.valordescontoprincipal, 0) as valordescontoprincipal,
       coalesce(tpd.valordescontojuros, 0) as valordescontojuros,
       coalesce(tpd.valordescontomulta, 0) as valordescontomulta,
       coalesce(tpd.valordescontocorrecao, 0) as valordescontocorrecao,
       coalesce(tpd.valordescontojurosfinan, 0) as valordescontojurosfinan,
       r.tiporeceita as tipotributo
  from tribpagamento pag
 inner join tribpagamentobloqueto tpb on tpb.entidade = pag.entidade
                                     and tpb.exerciciopagamento = pag.exerciciopagamento
                                     and tpb.pagamento = pag.pagamento
 inner join tribpagamentodebito tpd on tpd.idpagamentobloqueto = tpb.idpagamentobloqueto
 inner join tribdebitoparcelareceita tdpr on tdpr.iddebitoparcelareceita = tpd.iddebitoparcelareceita
 inner join tribdebitoparcela tdp on tdp.entidade = tdpr.entidade
                                 and tdp.exercicio = tdpr.exercicio
                                 and tdp.tipocadastro = tdpr.tipocadastro
                                 and tdp.cadastrogeral = tdpr.cadastrogeral
                                 and tdp.guiarecolhimento = tdpr.guiarecolhimento
                                 and tdp.subdivida = tdpr.subdivida
                                 and tdp.parcela = tdpr.parcela
 inner join tribdebito td on td.entidade = tdp.entidade
                         and td.exercicio = tdp.exercicio
                         and td.tipocadastro = tdp.tipocadastro
                         and td.cadastrogeral = tdp.cadastrogeral
                         and td.guiarecolhimento = tdp.guiarecolhimento
                         and td.subdivida = tdp.subdivida
  left join tribcadastrogeral cg on cg.tipocadastro = td.tipocadastro
                                and cg.cadastrogeral = td.cadastrogeral
  left join tribreceita r on r.entidade = tdpr.entidade
                         and r.exercicio = tdpr.exercicio
                         and r.receita = tdpr.receita
  left join tribmotivodesconto md on md.motivodesconto = tpb.motivodesconto
  left join contabancaria cb on cb.entidade = pag.entidade
                            and cb.contabancaria = pag.contabancaria
 where pag.entidade = :entidade
   and pag.exerciciolote = :exercicio
   and pag.lote = :lote
   and coalesce(tpd.estorno, false) = false
 order by td.iddebito, tdpr.iddebitoparcelareceita

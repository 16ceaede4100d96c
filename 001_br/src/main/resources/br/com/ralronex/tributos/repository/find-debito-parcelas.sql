select td.iddebito as iddebito,
       tdp.parcela as parcela,
       tdp.datavencimento as datavencimento,
       tdp.situacaolegal as situacaolegal,
       tdp.situacaodebito as situacaodebito,
       tsp.descricao as situacaodebitodescricao,
       tsp.sigla as situacaodebitosigla,
       tdp.datasituacao as datasituacao,
       (select max(pag.datapagamento)
          from tribdebitoparcelareceita tdpr
          join tribpagamentodebito tpd on tpd.iddebitoparcelareceita = tdpr.iddebitoparcelareceita
          join tribpagamentobloqueto tpb on tpb.idpagamentobloqueto = tpd.idpagamentobloqueto
          join tribpagamento pag on pag.entidade = tpb.entidade
                                and pag.exerciciopagamento = tpb.exerciciopagamento
                                and pag.pagamento = tpb.pagamento
         where tdpr.entidade = tdp.entidade
           and tdpr.exercicio = tdp.exercicio
           and tdpr.tipocadastro = tdp.tipocadastro
           and tdpr.cadastrogeral = tdp.cadastrogeral
           and tdpr.guiarecolhimento = tdp.guiarecolhimento
           and tdpr.subdivida = tdp.subdivida
           and tdpr.parcela = tdp.parcela
           and coalesce(tpd.estorno, false) = false) as datapagamento,
       (select coalesce(sum(tdpr.valor), 0)
          from tribdebitoparcelareceita tdpr
         where tdpr.entidade = tdp.entidade
           and tdpr.exercicio = tdp.exercicio
           and tdpr.tipocadastro = tdp.tipocadastro
           and tdpr.cadastrogeral = tdp.cadastrogeral
           and tdpr.guiarecolhimento = tdp.guiarecolhimento
           and tdpr.subdivida = tdp.subdivida
           and tdpr.parcela = tdp.parcela) as valor,
       (select coalesce(sum(tpd.valorpago), 0)
          from tribdebitoparcelareceita tdpr
          join tribpagamentodebito tpd on tpd.iddebitoparcelareceita = tdpr.iddebitoparcelareceita
         where tdpr.entidade = tdp.entidade
           and tdpr.exercicio = tdp.exercicio
           and tdpr.tipocadastro = tdp.tipocadastro
           and tdpr.cadastrogeral = tdp.cadastrogeral
           and tdpr.guiarecolhimento = tdp.guiarecolhimento
           and tdpr.subdivida = tdp.subdivida
           and tdpr.parcela = tdp.parcela
           and coalesce(tpd.estorno, false) = false) as valorpago
  from tribdebito td
  join tribdebitoparcela tdp on tdp.entidade = td.entidade
                            and tdp.exercicio = td.exercicio
                            and tdp.tipocadastro = td.tipocadastro
                            and tdp.cadastrogeral = td.cadastrogeral
                            and tdp.guiarecolhimento = td.guiarecolhimento
                            and tdp.subdivida = td.subdivida
  left join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
 where td.iddebito = :id
 order by tdp.parcela

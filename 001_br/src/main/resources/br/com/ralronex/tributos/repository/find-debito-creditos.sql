select tcc.entidade as entidade,
       tcc.exercicio as exercicio,
       tcc.creditocontribuinte as creditocontribuinte,
       tdpr.parcela as parcela,
       tdpr.receita as tributo,
       tcc.datamovimento as datamovimento,
       tcc.datapagamento as datapagamento,
       tcci.valorlancado as valorlancado
  from tribdebitoparcelareceita tdpr
  join tribpagamentodebito tpd on tpd.iddebitoparcelareceita = tdpr.iddebitoparcelareceita
  join tribcreditocontribuinteitem tcci on tcci.idpagamentoboleto = tpd.idpagamentobloqueto
  join tribcreditocontribuinte tcc on tcc.entidade = tcci.entidade
                                  and tcc.exercicio = tcci.exercicio
                                  and tcc.creditocontribuinte = tcci.creditocontribuinte
 where tdpr.entidade = :entidade
   and tdpr.tipocadastro = :tipoCadastro
   and tdpr.cadastrogeral = :cadastroGeral
   and tdpr.guiarecolhimento = :divida
   and tdpr.subdivida = :subdivida
   and tdpr.parcela = :parcela
 order by tcc.exercicio, tcc.creditocontribuinte, tdpr.receita

select distinct td.iddebito as iddebito,
       td.entidade as entidade,
       td.exercicio as exercicio,
       td.tipocadastro as tipocadastro,
       td.cadastrogeral as cadastrogeral,
       td.guiarecolhimento as divida,
       td.subdivida as subdivida,
       td.idparcelamento as idparcelamento
  from tribpagamentobloqueto tpb
  join tribpagamentodebito tpd on tpd.idpagamentobloqueto = tpb.idpagamentobloqueto
  join tribdebitoparcelareceita tdpr on tdpr.iddebitoparcelareceita = tpd.iddebitoparcelareceita
  join tribdebito td on td.entidade = tdpr.entidade
                    and td.exercicio = tdpr.exercicio
                    and td.tipocadastro = tdpr.tipocadastro
                    and td.cadastrogeral = tdpr.cadastrogeral
                    and td.guiarecolhimento = tdpr.guiarecolhimento
                    and td.subdivida = tdpr.subdivida
 where tpb.entidade = :entidade
   and tpb.exerciciopagamento = :exercicioPagamento
   and tpb.pagamento = :pagamento

select tcd.cancelamentodebito as idcancelamento,
       tcd.exercicio as exerciciocancelamento,
       tcd.datacancelamento as datacancelamento,
       tdpr.parcela as parcela,
       tdpr.receita as tributo,
       tcd.motivo as motivo,
       tmd.descricao as descricaomotivodeducao,
       tcd.usuario as usuario,
       coalesce(tcdi.valor, 0) + coalesce(tcdi.valorjuros, 0) + coalesce(tcdi.valormulta, 0)
         + coalesce(tcdi.valorcorrecao, 0) as valorcancelado
  from tribdebitoparcelareceita tdpr
  join tribcancelamentodebitoitem tcdi on tcdi.iddebitoparcelareceita = tdpr.iddebitoparcelareceita
  join tribcancelamentodebito tcd on tcd.entidade = tcdi.entidade
                                 and tcd.exercicio = tcdi.exercicio
                                 and tcd.cancelamentodebito = tcdi.cancelamentodebito
  left join tribmotivodesconto tmd on tmd.motivodesconto = coalesce(tcdi.motivodesconto, tcd.motivocancelamento)
 where tdpr.entidade = :Entidade
   and tdpr.exercicio = :Exercicio
   and tdpr.tipocadastro = :TipoCadastro
   and tdpr.cadastrogeral = :CadastroGeral
   and tdpr.guiarecolhimento = :GuiaRecolhimento
   and tdpr.subdivida = :SubDivida
   and tdpr.parcela = :Parcela
   and coalesce(tcdi.estornado, false) = false
 order by tcd.datacancelamento, tcd.cancelamentodebito, tdpr.receita

/*
 * Pagamentos que quitaram (total ou parcialmente) uma parcela do débito: um registro por pagamento,
 * com os valores pagos somados sobre os tributos da parcela.
 */
select pagamento.entidade,
       pagamento.exerciciopagamento,
       pagamento.pagamento,
       tdpr.parcela,
       pagamento.lote,
       pagamento.exerciciolote,
       bloqueto.exerciciobloqueto,
       bloqueto.bloqueto,
       banco.descricao as banco,
       pagamento.datapagamento,
       pagamento.datacredito,
       sum(pagamentodebito.valorprincipal) as valorprincipal,
       sum(pagamentodebito.valorjuros) as valorjuros,
       sum(pagamentodebito.valormulta) as valormulta,
       sum(pagamentodebito.valorcorrecao) as valorcorrecao,
       sum(pagamentodebito.valordesconto) as valordesconto,
       sum(pagamentodebito.valorpago) as valorpago,
       pagamentodebito.estorno
  from tribdebitoparcelareceita tdpr
  join tribpagamentodebito pagamentodebito
    on pagamentodebito.iddebitoparcelareceita = tdpr.iddebitoparcelareceita
  join tribpagamentobloqueto pagamentobloqueto
    on pagamentobloqueto.idpagamentobloqueto = pagamentodebito.idpagamentobloqueto
  join tribpagamento pagamento
    on pagamento.entidade = pagamentobloqueto.entidade
   and pagamento.exerciciopagamento = pagamentobloqueto.exerciciopagamento
   and pagamento.pagamento = pagamentobloqueto.pagamento
  left join tribbloqueto bloqueto
    on bloqueto.idkey = pagamentobloqueto.idbloqueto
  left join banco banco
    on banco.banco = pagamento.banco
 where tdpr.entidade = :entidade
   and tdpr.exercicio = :exercicio
   and tdpr.tipocadastro = :tipoCadastro
   and tdpr.cadastrogeral = :cadastroGeral
   and tdpr.guiarecolhimento = :divida
   and tdpr.subdivida = :subDivida
   and tdpr.parcela = :parcela
 group by pagamento.entidade,
          pagamento.exerciciopagamento,
          pagamento.pagamento,
          tdpr.parcela,
          pagamento.lote,
          pagamento.exerciciolote,
          bloqueto.exerciciobloqueto,
          bloqueto.bloqueto,
          banco.descricao,
          pagamento.datapagamento,
          pagamento.datacredito,
          pagamentodebito.estorno
 order by pagamento.datapagamento,
          pagamento.exerciciopagamento,
          pagamento.pagamento

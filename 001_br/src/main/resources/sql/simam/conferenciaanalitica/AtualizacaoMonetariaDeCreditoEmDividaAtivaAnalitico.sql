/*
 * Conferência SIM-AM analítica, arquivo 9 (Atualização Monetária de Dívida Ativa), por tributo de
 * parcela de débito. valorArquivo soma as atualizações monetárias de dívida ativa
 * (tceatualizamonecredda) com dtAtualizacao no período, ligados à parcela pelo crédito ou pela
 * dívida (tcelanccredito e tceinsccreditoda guardam iddebitoparcelareceita); valorIntegrado soma a
 * correção, os juros e a multa pagos no período por parcelas em dívida ativa. Registros sem
 * parcela ligada saem numa linha sem débito. Os marcadores whereParam, comDiferencaParam e
 * sortParam são trocados pelo repositório.
 */
select analitico.iddebito,
       analitico.exercicio,
       analitico.tipocadastro,
       analitico.cadastrogeral,
       analitico.divida,
       analitico.subdivida,
       analitico.parcela,
       analitico.tributo,
       analitico.valorarquivo,
       analitico.valorintegrado
  from (select debito.iddebito,
               tdpr.exercicio,
               tdpr.tipocadastro,
               tdpr.cadastrogeral,
               tdpr.guiarecolhimento as divida,
               tdpr.subdivida,
               tdpr.parcela,
               tdpr.receita as tributo,
               sum(movimento.valorarquivo) as valorarquivo,
               sum(movimento.valorintegrado) as valorintegrado
          from (
                select origem.iddebitoparcelareceita, registro.vlatualizacao as valorarquivo, 0 as valorintegrado
                  from tceatualizamonecredda registro
                  left join (select divida.nrdivida, divida.nranodivida, max(divida.iddebitoparcelareceita) as iddebitoparcelareceita
                                from tceinsccreditoda divida
                               group by divida.nrdivida, divida.nranodivida) origem
                    on origem.nrdivida = registro.nrdivida
                   and origem.nranodivida = registro.nranodivida
                 where registro.dtatualizacao between :dataInicial and :dataFinal
                union all
                select pagamentodebito.iddebitoparcelareceita, 0, pagamentodebito.valorcorrecao + pagamentodebito.valorjuros + pagamentodebito.valormulta
                  from tribpagamentodebito pagamentodebito
                  join tribpagamentobloqueto pagamentobloqueto
                    on pagamentobloqueto.idpagamentobloqueto = pagamentodebito.idpagamentobloqueto
                  join tribpagamento pagamento
                    on pagamento.entidade = pagamentobloqueto.entidade
                   and pagamento.exerciciopagamento = pagamentobloqueto.exerciciopagamento
                   and pagamento.pagamento = pagamentobloqueto.pagamento
                 where pagamento.datapagamento between :dataInicial and :dataFinal
                   and pagamentodebito.situacaolegal <> 0
               ) movimento
          left join tribdebitoparcelareceita tdpr
            on tdpr.iddebitoparcelareceita = movimento.iddebitoparcelareceita
          left join tribdebito debito
            on debito.entidade = tdpr.entidade
           and debito.exercicio = tdpr.exercicio
           and debito.tipocadastro = tdpr.tipocadastro
           and debito.cadastrogeral = tdpr.cadastrogeral
           and debito.guiarecolhimento = tdpr.guiarecolhimento
           and debito.subdivida = tdpr.subdivida
         group by debito.iddebito,
                  tdpr.exercicio,
                  tdpr.tipocadastro,
                  tdpr.cadastrogeral,
                  tdpr.guiarecolhimento,
                  tdpr.subdivida,
                  tdpr.parcela,
                  tdpr.receita
        having :comDiferencaParam) analitico
 where :whereParam
 order by :sortParam

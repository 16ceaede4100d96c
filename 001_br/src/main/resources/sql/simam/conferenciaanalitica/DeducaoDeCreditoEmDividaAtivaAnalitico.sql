/*
 * Conferência SIM-AM analítica, arquivo 11 (Dedução de Dívida Ativa), por tributo de parcela de
 * débito. valorArquivo soma as deduções de dívida ativa (tcededucaocreditoda) com dtDeducao no
 * período, ligados à parcela pelo crédito ou pela dívida (tcelanccredito e tceinsccreditoda
 * guardam iddebitoparcelareceita); valorIntegrado soma o valor dos itens de cancelamento de
 * parcelas em dívida ativa, cancelados no período. Registros sem parcela ligada saem numa linha
 * sem débito. Os marcadores whereParam, comDiferencaParam e sortParam são trocados pelo
 * repositório.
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
                select origem.iddebitoparcelareceita, registro.vldeducao as valorarquivo, 0 as valorintegrado
                  from tcededucaocreditoda registro
                  left join (select divida.nrdivida, divida.nranodivida, max(divida.iddebitoparcelareceita) as iddebitoparcelareceita
                                from tceinsccreditoda divida
                               group by divida.nrdivida, divida.nranodivida) origem
                    on origem.nrdivida = registro.nrdivida
                   and origem.nranodivida = registro.nranodivida
                 where registro.dtdeducao between :dataInicial and :dataFinal
                union all
                select item.iddebitoparcelareceita, 0, item.valor
                  from tribcancelamentodebitoitem item
                  join tribcancelamentodebito cancelamento
                    on cancelamento.entidade = item.entidade
                   and cancelamento.exercicio = item.exercicio
                   and cancelamento.cancelamentodebito = item.cancelamentodebito
                 where cancelamento.datacancelamento between :dataInicial and :dataFinal
                   and item.situacaolegal <> 0
                   and coalesce(cancelamento.tipodeducao, 0) <> 6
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

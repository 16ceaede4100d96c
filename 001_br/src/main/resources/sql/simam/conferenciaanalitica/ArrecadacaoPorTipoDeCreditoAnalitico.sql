/*
 * Conferência SIM-AM analítica, arquivo 13 (Arrecadação por Tipo de Crédito), por tributo de
 * parcela de débito. valorArquivo soma as arrecadações por tipo de crédito (tcearrtipocredito) do
 * mês e ano, ligados à parcela pelo crédito ou pela dívida (tcelanccredito e tceinsccreditoda
 * guardam iddebitoparcelareceita); valorIntegrado soma o valor pago no período. Registros sem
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
                select coalesce(credito.iddebitoparcelareceita, divida.iddebitoparcelareceita) as iddebitoparcelareceita,
                       registro.vlarrecadacao as valorarquivo, 0 as valorintegrado
                  from tcearrtipocredito registro
                  left join (select credito.nrcredito, credito.nranocredito, max(credito.iddebitoparcelareceita) as iddebitoparcelareceita
                                from tcelanccredito credito
                               group by credito.nrcredito, credito.nranocredito) credito
                    on credito.nrcredito = registro.nrcredito
                   and credito.nranocredito = registro.nranocredito
                  left join (select divida.nrdivida, divida.nranodivida, max(divida.iddebitoparcelareceita) as iddebitoparcelareceita
                                from tceinsccreditoda divida
                               group by divida.nrdivida, divida.nranodivida) divida
                    on divida.nrdivida = registro.nrdivida
                   and divida.nranodivida = registro.nranodivida
                 where registro.nrano * 100 + registro.nrmes between extract(year from cast(:dataInicial as date)) * 100 + extract(month from cast(:dataInicial as date))
                                              and extract(year from cast(:dataFinal as date)) * 100 + extract(month from cast(:dataFinal as date))
                union all
                select pagamentodebito.iddebitoparcelareceita, 0, pagamentodebito.valorpago
                  from tribpagamentodebito pagamentodebito
                  join tribpagamentobloqueto pagamentobloqueto
                    on pagamentobloqueto.idpagamentobloqueto = pagamentodebito.idpagamentobloqueto
                  join tribpagamento pagamento
                    on pagamento.entidade = pagamentobloqueto.entidade
                   and pagamento.exerciciopagamento = pagamentobloqueto.exerciciopagamento
                   and pagamento.pagamento = pagamentobloqueto.pagamento
                 where pagamento.datapagamento between :dataInicial and :dataFinal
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

/*
 * Conferência SIM-AM analítica, arquivo 14 (Estorno de Arrecadação por Tipo de Crédito), por
 * tributo de parcela de débito. valorArquivo soma os estornos de arrecadação
 * (tcearrtipocreditoest) do mês e ano, ligados à parcela pelo crédito ou pela dívida
 * (tcelanccredito e tceinsccreditoda guardam iddebitoparcelareceita); valorIntegrado soma o valor
 * pago dos pagamentos estornados no período. Registros sem parcela ligada saem numa linha sem
 * débito. Os marcadores whereParam, comDiferencaParam e sortParam são trocados pelo repositório.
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
                select origem.iddebitoparcelareceita, registro.vlestorno as valorarquivo, 0 as valorintegrado
                  from tcearrtipocreditoest registro
                  left join (select arrecadacao.nrarrecadacao, arrecadacao.nranoarrecadacao,
                                     max(coalesce(credito.iddebitoparcelareceita, divida.iddebitoparcelareceita)) as iddebitoparcelareceita
                                from tcearrtipocredito arrecadacao
                                left join tcelanccredito credito
                                  on credito.nrcredito = arrecadacao.nrcredito
                                 and credito.nranocredito = arrecadacao.nranocredito
                                left join tceinsccreditoda divida
                                  on divida.nrdivida = arrecadacao.nrdivida
                                 and divida.nranodivida = arrecadacao.nranodivida
                               group by arrecadacao.nrarrecadacao, arrecadacao.nranoarrecadacao) origem
                    on origem.nrarrecadacao = registro.nrarrecadacao
                   and origem.nranoarrecadacao = registro.nranoarrecadacao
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
                 where pagamentodebito.estorno = true
                   and pagamentodebito.dataestorno between :dataInicial and :dataFinal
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

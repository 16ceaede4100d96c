/*
 * Conferência SIM-AM analítica, arquivo 10 (Estorno de Atualização Monetária de Dívida Ativa), por
 * tributo de parcela de débito. valorArquivo soma os estornos de atualização monetária de dívida
 * ativa (tceatualizamonecreddaest) com dtEstorno no período, ligados à parcela pelo crédito ou
 * pela dívida (tcelanccredito e tceinsccreditoda guardam iddebitoparcelareceita); valorIntegrado
 * soma a correção, os juros e a multa dos pagamentos de parcelas em dívida ativa estornados no
 * período. Registros sem parcela ligada saem numa linha sem débito. Os marcadores whereParam,
 * comDiferencaParam e sortParam são trocados pelo repositório.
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
                  from tceatualizamonecreddaest registro
                  left join (select atualizacao.nratualizacao, atualizacao.nranoatualizacao, max(divida.iddebitoparcelareceita) as iddebitoparcelareceita
                                from tceatualizamonecredda atualizacao
                                join tceinsccreditoda divida
                                  on divida.nrdivida = atualizacao.nrdivida
                                 and divida.nranodivida = atualizacao.nranodivida
                               group by atualizacao.nratualizacao, atualizacao.nranoatualizacao) origem
                    on origem.nratualizacao = registro.nratualizacao
                   and origem.nranoatualizacao = registro.nranoatualizacao
                 where registro.dtestorno between :dataInicial and :dataFinal
                union all
                select pagamentodebito.iddebitoparcelareceita, 0, pagamentodebito.valorcorrecao + pagamentodebito.valorjuros + pagamentodebito.valormulta
                  from tribpagamentodebito pagamentodebito
                  join tribpagamentobloqueto pagamentobloqueto
                    on pagamentobloqueto.idpagamentobloqueto = pagamentodebito.idpagamentobloqueto
                  join tribpagamento pagamento
                    on pagamento.entidade = pagamentobloqueto.entidade
                   and pagamento.exerciciopagamento = pagamentobloqueto.exerciciopagamento
                   and pagamento.pagamento = pagamentobloqueto.pagamento
                 where pagamentodebito.estorno = true
                   and pagamentodebito.dataestorno between :dataInicial and :dataFinal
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

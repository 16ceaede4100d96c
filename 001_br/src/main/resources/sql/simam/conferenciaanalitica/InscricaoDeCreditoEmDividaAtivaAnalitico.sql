/*
 * Conferência SIM-AM analítica, arquivo 7 (Inscrição de Crédito em Dívida Ativa), por tributo de
 * parcela de débito. valorArquivo soma as inscrições em dívida ativa (tceinsccreditoda) com
 * dtInscricao no período, ligados à parcela pelo crédito ou pela dívida (tcelanccredito e
 * tceinsccreditoda guardam iddebitoparcelareceita); valorIntegrado soma o valor das parcelas
 * inscritas no livro de dívida ativa no período (triblivroregistro.dataInscricao). Registros sem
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
                select registro.iddebitoparcelareceita, registro.vlinscricao as valorarquivo, 0 as valorintegrado
                  from tceinsccreditoda registro
                 where registro.dtinscricao between :dataInicial and :dataFinal
                union all
                select livroparcela.iddebitoparcelareceita, 0, livroparcela.valor
                  from triblivroparcelareceita livroparcela
                  join triblivroregistro livroregistro
                    on livroregistro.entidade = livroparcela.entidade
                   and livroregistro.exercicio = livroparcela.exercicio
                   and livroregistro.livro = livroparcela.livro
                   and livroregistro.sequencia = livroparcela.sequencia
                 where livroregistro.datainscricao between :dataInicial and :dataFinal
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

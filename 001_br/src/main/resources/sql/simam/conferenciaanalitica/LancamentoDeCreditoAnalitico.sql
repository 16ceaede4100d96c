/*
 * Conferência SIM-AM analítica, arquivo 1 (Lançamento de Crédito), por tributo de parcela de
 * débito. valorArquivo soma os lançamentos de crédito (tcelanccredito) com dtLancamento no
 * período, ligados à parcela pelo crédito ou pela dívida (tcelanccredito e tceinsccreditoda
 * guardam iddebitoparcelareceita); valorIntegrado soma o valor dos tributos das parcelas lançadas
 * no período (tribdebitoparcela.dataLancamento). Registros sem parcela ligada saem numa linha sem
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
                select registro.iddebitoparcelareceita, registro.vllancamento as valorarquivo, 0 as valorintegrado
                  from tcelanccredito registro
                 where registro.dtlancamento between :dataInicial and :dataFinal
                union all
                select tdpr.iddebitoparcelareceita, 0, tdpr.valor
                  from tribdebitoparcelareceita tdpr
                  join tribdebitoparcela tdp
                    on tdp.entidade = tdpr.entidade
                   and tdp.exercicio = tdpr.exercicio
                   and tdp.tipocadastro = tdpr.tipocadastro
                   and tdp.cadastrogeral = tdpr.cadastrogeral
                   and tdp.guiarecolhimento = tdpr.guiarecolhimento
                   and tdp.subdivida = tdpr.subdivida
                   and tdp.parcela = tdpr.parcela
                 where tdp.datalancamento between :dataInicial and :dataFinal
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

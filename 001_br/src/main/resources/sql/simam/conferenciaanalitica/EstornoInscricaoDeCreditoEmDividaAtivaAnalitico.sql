/*
 * Conferência SIM-AM analítica, arquivo 8 (Estorno de Inscrição de Crédito em Dívida Ativa), por
 * tributo de parcela de débito. valorArquivo soma os estornos de inscrição em dívida ativa
 * (tceinsccreditodaest) com dtEstorno no período, ligados à parcela pelo crédito ou pela dívida
 * (tcelanccredito e tceinsccreditoda guardam iddebitoparcelareceita); valorIntegrado soma o valor
 * inscrito das parcelas cuja inscrição no livro foi estornada no período. Registros sem parcela
 * ligada saem numa linha sem débito. Os marcadores whereParam, comDiferencaParam e sortParam são
 * trocados pelo repositório.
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
                  from tceinsccreditodaest registro
                  left join (select divida.nrdivida, divida.nranodivida, max(divida.iddebitoparcelareceita) as iddebitoparcelareceita
                                from tceinsccreditoda divida
                               group by divida.nrdivida, divida.nranodivida) origem
                    on origem.nrdivida = registro.nrdivida
                   and origem.nranodivida = registro.nranodivida
                 where registro.dtestorno between :dataInicial and :dataFinal
                union all
                select livroparcela.iddebitoparcelareceita, 0, livroparcela.valor
                  from triblivroestornoparcelareceita estornoparcela
                  join triblivroestorno livroestorno
                    on livroestorno.idlivroestorno = estornoparcela.idlivroestorno
                  join triblivroparcelareceita livroparcela
                    on livroparcela.entidade = estornoparcela.entidade
                   and livroparcela.exercicio = estornoparcela.exercicio
                   and livroparcela.livro = estornoparcela.livro
                   and livroparcela.sequencia = estornoparcela.sequencia
                   and livroparcela.iddebitoparcelareceita = estornoparcela.iddebitoparcelareceita
                 where livroestorno.dataestorno between :dataInicial and :dataFinal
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

select $[SELECTS]
       dpr.iddebitoparcelareceita as id,
       td.iddebito as iddebito,
       dpr.entidade as entidade,
       dpr.exercicio as exercicio,
       dpr.tipocadastro as tipocadastro,
       dpr.cadastrogeral as cadastrogeral,
       dpr.guiarecolhimento as divida,
       dpr.subdivida as subdivida,
       dpr.parcela as parcela,
       dpr.valor as valor,
       dpr.valorjuros as valorjuros,
       dpr.valormulta as valormulta,
       dpr.valorcorrecao as valorcorrecao,
       tdp.situacaolegal as situacaolegal,
       dpr.receita as tributo,
       cast(:percentual as numeric) as porcentagem,
       round(dpr.valor * cast(:percentual as numeric) / 100, 2) as valorcancelamento,
       dpr.valor - round(dpr.valor * cast(:percentual as numeric) / 100, 2) as valorfinal
  from tribdebitoparcelareceita dpr
  join tribdebitoparcela tdp on tdp.entidade = dpr.entidade
                            and tdp.exercicio = dpr.exercicio
                            and tdp.tipocadastro = dpr.tipocadastro
                            and tdp.cadastrogeral = dpr.cadastrogeral
                            and tdp.guiarecolhimento = dpr.guiarecolhimento
                            and tdp.subdivida = dpr.subdivida
                            and tdp.parcela = dpr.parcela
  join tribdebito td on td.entidade = tdp.entidade
                    and td.exercicio = tdp.exercicio
                    and td.tipocadastro = tdp.tipocadastro
                    and td.cadastrogeral = tdp.cadastrogeral
                    and td.guiarecolhimento = tdp.guiarecolhimento
                    and td.subdivida = tdp.subdivida
  join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
  join tribtiposituacaoparcela ttsp on ttsp.tiposituacaoparcela = tsp.tiposituacaoparcela
 where dpr.entidade = :entidade
   and dpr.tipocadastro = :tipoCadastro
   and tdp.situacaolegal in (:situacoesLegais)
   and ttsp.tipo = 'A'
   and dpr.receita = :tributo
   $[FILTROS]
 order by dpr.exercicio, dpr.cadastrogeral, dpr.guiarecolhimento, dpr.subdivida, dpr.parcela, dpr.receita

select distinct $[SELECTS]
       dpr.receita as tributo,
       r.descricao as descricaotributo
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
  left join tribreceita r on r.entidade = dpr.entidade
                         and r.exercicio = dpr.exercicio
                         and r.receita = dpr.receita
 where dpr.entidade = :entidade
   and dpr.tipocadastro = :tipoCadastro
   and tdp.situacaolegal in (:situacoesLegais)
   and ttsp.tipo = 'A'
   $[FILTROS]
 order by dpr.receita

select td.iddebito as iddebito,
       td.entidade as entidade,
       td.exercicio as exercicio,
       td.tipocadastro as tipocadastro,
       td.cadastrogeral as cadastrogeral,
       cg.pessoa as pessoa,
       td.guiarecolhimento as guiarecolhimento,
       td.subdivida as subdivida,
       tdp.parcela as parcela,
       tdpr.receita as receita,
       g.idkey as dividaid,
       g.tipoguiarecolhimento as tipoguiarecolhimento,
       tdp.livro as livro,
       tdp.exerciciolivro as exerciciolivro,
       tdp.numerofolha as numerofolha,
       tdp.numeroinscricao as numeroinscricao,
       td.datalancamento as datalancamento,
       td.dataprimeiraparcela as dataprimeiraparcela,
       tdp.datavencimento as datavencimento,
       td.formacorrecao as formacorrecao,
       td.parcelado as parcelado,
       tdp.situacaolegal as situacaolegal,
       tdpr.valor as valor,
       tdpr.valorjuros as valorjuros,
       tdpr.valormulta as valormulta,
       tdpr.valorcorrecao as valorcorrecao
  from tribdebito td
  join tribdebitoparcela tdp on tdp.entidade = td.entidade
                            and tdp.exercicio = td.exercicio
                            and tdp.tipocadastro = td.tipocadastro
                            and tdp.cadastrogeral = td.cadastrogeral
                            and tdp.guiarecolhimento = td.guiarecolhimento
                            and tdp.subdivida = td.subdivida
  join tribdebitoparcelareceita tdpr on tdpr.entidade = tdp.entidade
                                    and tdpr.exercicio = tdp.exercicio
                                    and tdpr.tipocadastro = tdp.tipocadastro
                                    and tdpr.cadastrogeral = tdp.cadastrogeral
                                    and tdpr.guiarecolhimento = tdp.guiarecolhimento
                                    and tdpr.subdivida = tdp.subdivida
                                    and tdpr.parcela = tdp.parcela
  join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
  join tribtiposituacaoparcela ttsp on ttsp.tiposituacaoparcela = tsp.tiposituacaoparcela
  left join tribcadastrogeral cg on cg.tipocadastro = td.tipocadastro
                                and cg.cadastrogeral = td.cadastrogeral
  left join tribguiarecolhimento g on g.entidade = td.entidade
                                  and g.exercicio = td.exercicio
                                  and g.guiarecolhimento = td.guiarecolhimento
 where td.entidade = :entidade
   and ttsp.tipo = 'A'
   $[FILTROS]
 order by td.exercicio, td.guiarecolhimento, td.subdivida, tdp.parcela, tdpr.receita

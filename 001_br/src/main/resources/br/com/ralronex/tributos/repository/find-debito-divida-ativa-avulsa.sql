select td.iddebito as iddebito,
       td.entidade as entidade,
       td.exercicio as exercicio,
       td.tipocadastro as tipocadastro,
       td.cadastrogeral as cadastrogeral,
       td.guiarecolhimento as guiarecolhimento,
       g.descricao as descricaodivida,
       td.subdivida as subdivida,
       tdp.parcela as parcela,
       p.pessoa as pessoa,
       p.nome as nomepessoa,
       tdp.datavencimento as datavencimento,
       tdp.livro as livro,
       tdp.exerciciolivro as exerciciolivro,
       tdp.numerofolha as numerofolha,
       tdp.numeroinscricao as numeroinscricao,
       (select coalesce(sum(tdpr.valor), 0)
          from tribdebitoparcelareceita tdpr
         where tdpr.entidade = tdp.entidade
           and tdpr.exercicio = tdp.exercicio
           and tdpr.tipocadastro = tdp.tipocadastro
           and tdpr.cadastrogeral = tdp.cadastrogeral
           and tdpr.guiarecolhimento = tdp.guiarecolhimento
           and tdpr.subdivida = tdp.subdivida
           and tdpr.parcela = tdp.parcela) as valor
  from tribdebito td
  join tribdebitoparcela tdp on tdp.entidade = td.entidade
                            and tdp.exercicio = td.exercicio
                            and tdp.tipocadastro = td.tipocadastro
                            and tdp.cadastrogeral = td.cadastrogeral
                            and tdp.guiarecolhimento = td.guiarecolhimento
                            and tdp.subdivida = td.subdivida
  join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
  join tribtiposituacaoparcela ttsp on ttsp.tiposituacaoparcela = tsp.tiposituacaoparcela
  left join tribcadastrogeral cg on cg.tipocadastro = td.tipocadastro
                                and cg.cadastrogeral = td.cadastrogeral
  left join pessoa p on p.pessoa = cg.pessoa
  left join tribguiarecolhimento g on g.entidade = td.entidade
                                  and g.exercicio = td.exercicio
                                  and g.guiarecolhimento = td.guiarecolhimento
 where ttsp.tipo = 'A'
   and tdp.situacaolegal in (1, 2)
   $[FILTROS]
 order by td.exercicio, td.guiarecolhimento, td.subdivida, tdp.parcela

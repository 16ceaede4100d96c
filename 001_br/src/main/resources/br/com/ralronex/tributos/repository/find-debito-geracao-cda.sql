select td.iddebito as iddebito,
       tdpr.iddebitoparcelareceita as iddebitoparcelatributo,
       cg.idkey as idcadastrogeral,
       td.tipocadastro as tipocadastro,
       td.cadastrogeral as cadastrogeral,
       td.exercicio as exerciciodebito,
       g.idkey as iddivida,
       td.guiarecolhimento as divida,
       td.subdivida as subdivida,
       tdp.parcela as parcela,
       tdpr.receita as tributo,
       td.datalancamento as datalancamento,
       td.dataprimeiraparcela as dataprimeiraparcela,
       tdp.datavencimento as datavencimento,
       td.formacorrecao as formacorrecao,
       tdp.situacaolegal as situacaolegal,
       td.parcelado as parcelado,
       td.reparcelado as reparcelado,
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
  join tribcadastrogeral cg on cg.tipocadastro = td.tipocadastro
                           and cg.cadastrogeral = td.cadastrogeral
  join tribguiarecolhimento g on g.entidade = td.entidade
                             and g.exercicio = td.exercicio
                             and g.guiarecolhimento = td.guiarecolhimento
 where td.entidade = :entidade
   and ttsp.tipo = 'A'
   and not exists (select 1
                     from tribdocumentoitemdividaativa tdida
                     join tribdocumento doc on doc.entidade = tdida.entidade
                                           and doc.exercicio = tdida.exercicio
                                           and doc.tipodocumento = tdida.tipodocumento
                                           and doc.documento = tdida.documento
                    where tdida.entidade = tdpr.entidade
                      and tdida.exerciciodebito = tdpr.exercicio
                      and tdida.tipocadastro = tdpr.tipocadastro
                      and tdida.cadastrogeral = tdpr.cadastrogeral
                      and tdida.guiarecolhimento = tdpr.guiarecolhimento
                      and tdida.subdivida = tdpr.subdivida
                      and tdida.parcela = tdpr.parcela
                      and tdida.receita = tdpr.receita
                      and doc.cancelado = 'N')
   $[FILTROS]
 order by td.tipocadastro, td.cadastrogeral, td.exercicio, td.guiarecolhimento, td.subdivida, tdp.parcela, tdpr.receita

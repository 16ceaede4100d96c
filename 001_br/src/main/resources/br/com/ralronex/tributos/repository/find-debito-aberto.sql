select tribdebito.iddebito as iddebito,
       tribdebito.entidade as entidade,
       tribdebito.exercicio as exercicio,
       tribdebito.tipocadastro as tipocadastro,
       tribdebito.cadastrogeral as cadastrogeral,
       tribcadastrogeral.pessoa as pessoa,
       tribdebito.guiarecolhimento as divida,
       tribguiarecolhimento.descricao as descricaodivida,
       tribdebito.subdivida as subdivida,
       tribdebitoparcela.parcela as parcela,
       tribdebitoparcelareceita.iddebitoparcelareceita as iddebitoparcelareceita,
       tribdebitoparcelareceita.receita as tributo,
       tribdebito.datalancamento as datalancamento,
       tribdebitoparcela.datavencimento as datavencimento,
       tribdebito.dataprimeiraparcela as dataprimeiraparcela,
       tribdebitoparcela.situacaolegal as situacaolegal,
       tribdebitoparcelareceita.valor as valorprincipal,
       tribdebito.formacorrecao as formacorrecao,
       case when tribdebito.parcelado = 'S' then true else false end as parcelado,
       case when tribdebito.reparcelado = 'S' then true else false end as reparcelado,
       case when tribdebito.constituido = 'S' then true else false end as constituido,
       true as emiteboleto,
       tribsituacaoparcela.tiposituacaoparcela as tiposituacaoparcela,
       tribsituacaoparcela.descricao as situacaodebitodescricao,
       tribsituacaoparcela.sigla as situacaodebitosigla,
       tribdebitoparcela.idprotesto as idprotesto,
       tribdebitoparcela.processojudicial as noprocessocomumunica,
       tribdebito.idparcelamento as idparcelamento,
       tribparcelamento.numerocontrato as numeroparcelamento,
       tribparcelamento.anocontrato as exercicioparcelamento,
       certidao.idkey as idcertidao,
       certidao.exercicio as exerciciocertidao,
       certidao.documento as numerocertidao
  from tribdebito tribdebito
 inner join tribdebitoparcela tribdebitoparcela on tribdebitoparcela.entidade = tribdebito.entidade
                                               and tribdebitoparcela.exercicio = tribdebito.exercicio
                                               and tribdebitoparcela.tipocadastro = tribdebito.tipocadastro
                                               and tribdebitoparcela.cadastrogeral = tribdebito.cadastrogeral
                                               and tribdebitoparcela.guiarecolhimento = tribdebito.guiarecolhimento
                                               and tribdebitoparcela.subdivida = tribdebito.subdivida
 inner join tribdebitoparcelareceita tribdebitoparcelareceita on tribdebitoparcelareceita.entidade = tribdebitoparcela.entidade
                                                             and tribdebitoparcelareceita.exercicio = tribdebitoparcela.exercicio
                                                             and tribdebitoparcelareceita.tipocadastro = tribdebitoparcela.tipocadastro
                                                             and tribdebitoparcelareceita.cadastrogeral = tribdebitoparcela.cadastrogeral
                                                             and tribdebitoparcelareceita.guiarecolhimento = tribdebitoparcela.guiarecolhimento
                                                             and tribdebitoparcelareceita.subdivida = tribdebitoparcela.subdivida
                                                             and tribdebitoparcelareceita.parcela = tribdebitoparcela.parcela
 inner join tribsituacaoparcela tribsituacaoparcela on tribsituacaoparcela.situacaoparcela = tribdebitoparcela.situacaodebito
 inner join tribtiposituacaoparcela tribtiposituacaoparcela on tribtiposituacaoparcela.tiposituacaoparcela = tribsituacaoparcela.tiposituacaoparcela
  left join tribcadastrogeral tribcadastrogeral on tribcadastrogeral.tipocadastro = tribdebito.tipocadastro
                                               and tribcadastrogeral.cadastrogeral = tribdebito.cadastrogeral
  left join tribguiarecolhimento tribguiarecolhimento on tribguiarecolhimento.entidade = tribdebito.entidade
                                                     and tribguiarecolhimento.exercicio = tribdebito.exercicio
                                                     and tribguiarecolhimento.guiarecolhimento = tribdebito.guiarecolhimento
  left join tribparcelamento tribparcelamento on tribparcelamento.idparcelamento = tribdebito.idparcelamento
  left join lateral (select doc.idkey, doc.exercicio, doc.documento
                       from tribdocumentoitemdividaativa tdida
                       join tribdocumento doc on doc.entidade = tdida.entidade
                                             and doc.exercicio = tdida.exercicio
                                             and doc.tipodocumento = tdida.tipodocumento
                                             and doc.documento = tdida.documento
                      where tdida.entidade = tribdebitoparcelareceita.entidade
                        and tdida.exerciciodebito = tribdebitoparcelareceita.exercicio
                        and tdida.tipocadastro = tribdebitoparcelareceita.tipocadastro
                        and tdida.cadastrogeral = tribdebitoparcelareceita.cadastrogeral
                        and tdida.guiarecolhimento = tribdebitoparcelareceita.guiarecolhimento
                        and tdida.subdivida = tribdebitoparcelareceita.subdivida
                        and tdida.parcela = tribdebitoparcelareceita.parcela
                        and tdida.receita = tribdebitoparcelareceita.receita
                        and doc.cancelado = 'N'
                      order by doc.dataemissao desc, doc.idkey desc
                      limit 1) certidao on true
 where tribtiposituacaoparcela.tipo = 'A'

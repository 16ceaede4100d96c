select tdida.entidade as entidade,
       tdida.exerciciodebito as exercicio,
       g.guiarecolhimento as iddivida,
       td.datalancamento as datalancamento,
       td.dataprimeiraparcela as dataprimeiraparcela,
       tdp.datavencimento as datavencimento,
       td.formacorrecao as formacorrecao,
       td.parcelado as parcelado,
       tdp.situacaolegal as situacaolegal,
       tdida.receita as tributo,
       tdida.valor as valor,
       false as calculavalordesconto
  from tribdocumentoitemdividaativa tdida
 inner join tribdebito td on td.entidade = tdida.entidade
                         and td.exercicio = tdida.exerciciodebito
                         and td.tipocadastro = tdida.tipocadastro
                         and td.cadastrogeral = tdida.cadastrogeral
                         and td.guiarecolhimento = tdida.guiarecolhimento
                         and td.subdivida = tdida.subdivida
 inner join tribdebitoparcela tdp on tdp.entidade = tdida.entidade
                                 and tdp.exercicio = tdida.exerciciodebito
                                 and tdp.tipocadastro = tdida.tipocadastro
                                 and tdp.cadastrogeral = tdida.cadastrogeral
                                 and tdp.guiarecolhimento = tdida.guiarecolhimento
                                 and tdp.subdivida = tdida.subdivida
                                 and tdp.parcela = tdida.parcela
  left join tribguiarecolhimento g on g.entidade = td.entidade
                                  and g.exercicio = td.exercicio
                                  and g.guiarecolhimento = td.guiarecolhimento
 where tdida.entidade = :entidade
   and tdida.exercicio = :exercicio
   and tdida.documento = :documento
   and tdida.sequencia = :sequenciaItem

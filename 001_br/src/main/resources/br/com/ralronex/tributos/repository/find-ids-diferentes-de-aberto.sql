select tdida.entidade as entidade,
       tdida.exercicio as exercicio,
       tdida.tipodocumento as tipodocumento,
       tdida.documento as documento,
       tdida.sequencia as sequenciaitem
  from tribdocumentoitemdividaativa tdida
  left join tribdebitoparcela tdp on tdp.entidade = tdida.entidade
                                 and tdp.exercicio = tdida.exerciciodebito
                                 and tdp.tipocadastro = tdida.tipocadastro
                                 and tdp.cadastrogeral = tdida.cadastrogeral
                                 and tdp.guiarecolhimento = tdida.guiarecolhimento
                                 and tdp.subdivida = tdida.subdivida
                                 and tdp.parcela = tdida.parcela
  left join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
  left join tribtiposituacaoparcela ttsp on ttsp.tiposituacaoparcela = tsp.tiposituacaoparcela
 where tdida.entidade = :entidade
   and tdida.exercicio = :exercicio
   and tdida.documento = :documento
   and (ttsp.tipo is null or ttsp.tipo <> 'A')

select consultadebitoitem.tipocadastro as tipocadastro,
       consultadebitoitem.cadastrogeral as cadastrogeral,
       consultadebitoitem.pessoa as pessoa,
       pessoa.nome as nome,
       pessoa.cnpj_cpf as cpfcnpj,
       consultadebitoitem.exercicio as exercicio,
       consultadebitoitem.divida as divida,
       divida.descricao as descricaodivida,
       consultadebitoitem.subdivida as subdivida,
       consultadebitoitem.parcela as parcela,
       consultadebitoitem.tributo as tributo,
       consultadebitoitem.tipotributo as tipotributo,
       tipoTributo.descricao as descricaotipotributo,
       consultadebitoitem.situacaolegal as situacaolegal,
       td.datalancamento as datalancamento,
       consultadebitoitem.datavencimento as datavencimento,
       tsp.descricao as situacaodebitodescricao,
       consultadebitoitem.valororiginal as valororiginal,
       consultadebitoitem.valor as valor,
       consultadebitoitem.valorjuros as valorjuros,
       consultadebitoitem.valormulta as valormulta,
       consultadebitoitem.valorcorrecao as valorcorrecao,
       consultadebitoitem.valorliquido as valorliquido
  from consultadebitoitem consultadebitoitem
  left join pessoa pessoa on pessoa.pessoa = consultadebitoitem.pessoa
  left join tribguiarecolhimento divida on divida.entidade = consultadebitoitem.entidade
                                       and divida.exercicio = consultadebitoitem.exercicio
                                       and divida.guiarecolhimento = consultadebitoitem.divida
  left join tribreceitatipo tipoTributo on tipoTributo.tiporeceita = consultadebitoitem.tipotributo
  left join tribdebito td on td.iddebito = consultadebitoitem.iddebito
  left join tribdebitoparcela tdp on tdp.entidade = td.entidade
                                 and tdp.exercicio = td.exercicio
                                 and tdp.tipocadastro = td.tipocadastro
                                 and tdp.cadastrogeral = td.cadastrogeral
                                 and tdp.guiarecolhimento = td.guiarecolhimento
                                 and tdp.subdivida = td.subdivida
                                 and tdp.parcela = consultadebitoitem.parcela
  left join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
 where consultadebitoitem.idconsultadebito = :idConsulta
 order by consultadebitoitem.tipocadastro, consultadebitoitem.cadastrogeral, consultadebitoitem.exercicio,
          consultadebitoitem.divida, consultadebitoitem.subdivida, consultadebitoitem.parcela, consultadebitoitem.tributo

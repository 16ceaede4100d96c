select td.iddebito as iddebito,
       td.entidade as entidade,
       td.exercicio as exercicio,
       td.tipocadastro as tipocadastro,
       td.cadastrogeral as cadastrogeral,
       p.pessoa as pessoa,
       p.nome as nomepessoa,
       td.guiarecolhimento as divida,
       g.descricao as descricaodivida,
       td.subdivida as subdivida,
       td.datalancamento as datalancamento,
       td.dataprimeiraparcela as dataprimeiraparcela,
       td.datainclusao as datainclusao,
       td.formacorrecao as formacorrecao,
       fc.descricao as descricaoformacorrecao,
       td.numeroparcela as numeroparcela,
       td.parcelado as parcelado,
       td.reparcelado as reparcelado,
       td.constituido as constituido,
       td.idparcelamento as idparcelamento,
       td.programa as programa,
       td.usuario as usuario,
       td.observacao as observacao,
       (select coalesce(sum(tdr.valorreceita - coalesce(tdr.valorrenuncia, 0)), 0)
          from tribdebitoreceita tdr
         where tdr.entidade = td.entidade
           and tdr.exercicio = td.exercicio
           and tdr.tipocadastro = td.tipocadastro
           and tdr.cadastrogeral = td.cadastrogeral
           and tdr.guiarecolhimento = td.guiarecolhimento
           and tdr.subdivida = td.subdivida) as valortotal
  from tribdebito td
  left join tribcadastrogeral tcg on tcg.tipocadastro = td.tipocadastro
                                 and tcg.cadastrogeral = td.cadastrogeral
  left join pessoa p on p.pessoa = tcg.pessoa
  left join tribguiarecolhimento g on g.entidade = td.entidade
                                  and g.exercicio = td.exercicio
                                  and g.guiarecolhimento = td.guiarecolhimento
  left join tribformacorrecao fc on fc.formacorrecao = td.formacorrecao
 where td.iddebito = :id

select distinct ger.tipocadastro as tipocadastro
  from tribcadastrogeral ger
 inner join pessoa pes on (pes.pessoa = ger.pessoa
                           or exists (select 1
                                        from tribrepresentantelegal rlp
                                       where rlp.tribcadastromobiliario_idkey = ger.idkey
                                         and rlp.pessoa = pes.pessoa))
 where ger.exclusaologica = 'N'
   and pes.cnpj_cpf = ?
 order by ger.tipocadastro

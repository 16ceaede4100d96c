select distinct ende.tipocadastro as tipocadastro,
       ende.descricaotipocadastro as descricaotipocadastro,
       ende.cadastrogeral as cadastrogeral,
       ende.identificacao as identificacao,
       ende.pessoa as pessoa,
       ende.pessoanome as pessoanome,
       ende.endereco as endereco,
       case when exists (select 1
                           from tribproprietario tpv
                           join pessoa pv on pv.pessoa = tpv.pessoa
                          where tpv.tribcadastrogeral_idkey = ende.idcadastro
                            and tpv.coresponsavelprincipal = 'S'
                            and pv.cnpj_cpf <> :cpfCnpj)
            then 'CORESPONSAVEL' else 'PRINCIPAL' end as tipovinculo
  from (select c.idkey as idcadastro,
               c.tipocadastro as tipocadastro,
               case c.tipocadastro when 1 then 'Imobiliário'
                                   when 2 then 'Mobiliário'
                                   when 3 then 'Rural'
                                   when 4 then 'Cemitério'
                                   when 9 then 'Avulso'
                                   else cast(c.tipocadastro as varchar) end as descricaotipocadastro,
               c.cadastrogeral as cadastrogeral,
               coalesce(ci.inscricaocadastral, c.identificacao) as identificacao,
               c.pessoa as pessoa,
               pc.nome as pessoanome,
               trim(concat_ws(' ', tl.descricao, l.descricao, c.numero, c.complemento, b.descricao)) as endereco
          from tribcadastrogeral c
          left join pessoa pc on pc.pessoa = c.pessoa
          left join tribcadastroimobiliario ci on ci.tribcadastrogeral_idkey = c.idkey
          left join logradouro l on l.idkey = c.logradouro_idkey
          left join tipologradouro tl on tl.tipologradouro = l.tipologradouro
          left join bairro b on b.idkey = c.bairro_idkey
         where c.exclusaologica = 'N') ende
 inner join (select c.idkey as idcadastro, c.tipocadastro, c.cadastrogeral, c.pessoa as idpessoacadastro
               from tribcadastrogeral c) cg on cg.idcadastro = ende.idcadastro
 inner join (select ps.pessoa as idpessoa, ps.cnpj_cpf from pessoa ps) pessoaCadastro on pessoaCadastro.idpessoa = cg.idpessoacadastro
  left join (select tp.tribcadastrogeral_idkey as idcadastro, tp.pessoa as idpessoaproprietario,
                    tp.principal, tp.coresponsavelprincipal, c.tipocadastro, c.cadastrogeral
               from tribproprietario tp
               join tribcadastrogeral c on c.idkey = tp.tribcadastrogeral_idkey) p on p.idcadastro = ende.idcadastro
  left join (select ps.pessoa as idpessoa, ps.cnpj_cpf from pessoa ps) pessoaProprietario on pessoaProprietario.idpessoa = p.idpessoaproprietario
 where 1 = 1
 $[FILTROS]

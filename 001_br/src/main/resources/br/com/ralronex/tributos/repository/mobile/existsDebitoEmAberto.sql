select exists (
       select 1
         from tribcadastrogeral cg
         join tribdebitoparcela tdp on tdp.tipocadastro = cg.tipocadastro
                                   and tdp.cadastrogeral = cg.cadastrogeral
         join tribsituacaoparcela tsp on tsp.situacaoparcela = tdp.situacaodebito
         join tribtiposituacaoparcela ttsp on ttsp.tiposituacaoparcela = tsp.tiposituacaoparcela
        where ttsp.tipo = 'A'
          and tdp.datavencimento < :dataBase
          and (exists (select 1
                         from pessoa p
                        where p.pessoa = cg.pessoa
                          and p.cnpj_cpf = :cnpjCpf)
               or exists (select 1
                            from tribproprietario tp
                            join pessoa pp on pp.pessoa = tp.pessoa
                           where tp.tribcadastrogeral_idkey = cg.idkey
                             and pp.cnpj_cpf = :cnpjCpf))
       ) as existe

select cg.tipocadastro as tipocadastro,
       cg.cadastrogeral as cadastrogeral,
       p.pessoa as pessoa,
       p.nome as nome,
       p.cnpj_cpf as cnpjcpf,
       csp.responsavel as responsavel
  from tribcadastrogeral cg
 inner join tribcontratosocial cs on cs.tribcadastromobiliario_idkey = cg.idkey
 inner join tribcontratosocialpessoa csp on csp.tribcontratosocial_idkey = cs.idkey
 inner join pessoa p on p.pessoa = csp.pessoa
 where cg.tipocadastro = :tipoCadastro
   and cg.cadastrogeral = :cadastroGeral
   and cs.sequencia = (select max(cs2.sequencia)
                         from tribcontratosocial cs2
                        where cs2.tribcadastromobiliario_idkey = cg.idkey)
 order by csp.responsavel desc, p.nome

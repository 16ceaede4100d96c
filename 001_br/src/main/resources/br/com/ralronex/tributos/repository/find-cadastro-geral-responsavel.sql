select cg.tipocadastro as tipocadastro,
       cg.cadastrogeral as cadastrogeral,
       p.pessoa as pessoa,
       p.nome as nome,
       p.cnpj_cpf as cnpjcpf,
       tp.principal as responsavel
  from tribcadastrogeral cg
 inner join tribproprietario tp on tp.tribcadastrogeral_idkey = cg.idkey
 inner join pessoa p on p.pessoa = tp.pessoa
 where cg.tipocadastro = :tipoCadastro
   and cg.cadastrogeral = :cadastroGeral
 order by tp.principal desc, p.nome

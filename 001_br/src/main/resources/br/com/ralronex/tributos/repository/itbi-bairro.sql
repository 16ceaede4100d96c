select bar.idkey as "id",
       bar.bairro as "codigo",
       bar.descricao as "descricao",
       bar.cidade as "cidade"
  from bairro bar

select logr.idkey as "id",
       logr.logradouro as "codigo",
       logr.descricao as "descricao",
       logr.tipologradouro as "tipoLogradouro",
       logr.cidade as "cidade"
  from logradouro logr

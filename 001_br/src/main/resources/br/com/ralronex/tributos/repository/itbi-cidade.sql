select cid.cidade as "id",
       cid.descricao as "descricao",
       cid.uf as "uf",
       cid.codigoibge as "ibge"
  from cidade cid

select tlog.tipologradouro as "id",
       tlog.descricao as "descricao",
       tlog.sigla as "sigla"
  from tipologradouro tlog
 order by tlog.tipologradouro

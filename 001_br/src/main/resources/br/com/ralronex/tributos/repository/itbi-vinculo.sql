select vinc.vinculo as "id",
       vinc.descricao as "descricao"
  from tribvinculo vinc
 where coalesce(vinc.ativo, 'S') = 'S'
 order by vinc.vinculo

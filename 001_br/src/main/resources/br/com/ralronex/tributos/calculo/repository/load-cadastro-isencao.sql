select cadastrogeral.idkey as idcadastro,
       isencao.isencao as isencao,
       isencao.isentoimposto as isentoimposto,
       isencao.reducaoimposto as reducaoimposto,
       coalesce(cgi.valorreducaoimposto, isencao.valorreducaoimposto, 0) as valorreducaoimposto,
       isencao.isentotaxa as isentotaxa,
       isencao.reducaotaxa as reducaotaxa,
       coalesce(cgi.valorreducaotaxa, isencao.valorreducaotaxa, 0) as valorreducaotaxa,
       isencao.isentocontribuicao as isentocontribuicao,
       isencao.reducaocontribuicao as reducaocontribuicao,
       coalesce(cgi.valorreducaocontribuicao, isencao.valorreducaocontribuicao, 0) as valorreducaocontribuicao,
       isencao.isentoreceitanaotributaria as isentoreceitasnaotributaveis,
       isencao.reducaoreceitanaotributaria as reducaoreceitasnaotributaveis,
       coalesce(cgi.valorreducaornt, isencao.valorreducaoreceitanaotributaria, 0) as valorreducaoreceitasnaotrib
  from tribcadastrogeral cadastrogeral
 inner join tribcadastrogeralisencao cgi on cgi.tribcadastrogeral_idkey = cadastrogeral.idkey
 inner join tribisencao isencao on isencao.isencao = cgi.isencao
 where coalesce(isencao.inativo, 'N') = 'N'
   and (cgi.anoisencao is null or cgi.anoisencao <= :exercicio)
   and (cgi.fimisencao is null or cgi.fimisencao >= :exercicio)
   and %s

select r.receita as tributo,
       cast(li.classificacaotributo as varchar) as classificacaotributo,
       r.descricao as descricaotributo,
       li.situacaolegal as situacaolegal,
       li.idtipooperacaodeducao as tipooperacaodeducao,
       coalesce(sum(li.valortributo), 0) as valortributo,
       coalesce(sum(li.valordeducao), 0) as valordeducao,
       li.tipotributo as tipotributo,
       case when li.situacaolegal in (1, 2) then true else false end as inscrito
  from loteitemintegracaocontabil li
  left join tribreceita r on r.id = li.idtributo
 where li.idlote = :idLote
 group by r.receita, li.classificacaotributo, r.descricao, li.situacaolegal, li.idtipooperacaodeducao, li.tipotributo
 order by r.receita, li.classificacaotributo, li.situacaolegal

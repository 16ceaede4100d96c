select %s
       coalesce(sum(pag.valorpago), 0) as valorarquivo,
       coalesce(sum(case when est.estorno is null or est.reabilitado = true then pag.valorpago else 0 end), 0) as valorpagamento,
       coalesce(sum(pag.valorpagoamaior), 0) as valorcredito,
       coalesce(sum(case when est.estorno is not null and coalesce(est.reabilitado, false) = false then pag.valorpago else 0 end), 0) as valorestornado,
       coalesce(sum(case when est.reabilitado = true then pag.valorpago else 0 end), 0) as valorreabilitado
  from tribpagamentolote lote
  left join contabancaria contabancaria on contabancaria.entidade = lote.entidade
                                       and contabancaria.contabancaria = lote.contabancaria
  left join tribconvenio convenio on convenio.entidade = lote.entidade
                                 and convenio.convenio = lote.convenio
  left join tribpagamento pag on pag.entidade = lote.entidade
                             and pag.exerciciolote = lote.exercicio
                             and pag.lote = lote.lote
  left join lateral (select ep.estorno, ep.reabilitado
                       from tribestornopagamento ep
                      where ep.entidade = pag.entidade
                        and ep.exerciciopagamento = pag.exerciciopagamento
                        and ep.pagamento = pag.pagamento
                      order by ep.exercicio desc, ep.estorno desc
                      limit 1) est on true
 where lote.entidade = :entidade
   and lote.datamovimento between :dataInicio and :dataFim
 %s
%s
%s

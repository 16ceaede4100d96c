/*
 * Registros do arquivo EstornoLancamentoCredito do mês validado, com o que as regras de importação
 * do SIM-AM conferem. nrRegistro conta os estornos com o mesmo número e ano; nrEstornoAnterior é o
 * maior número de estorno do mesmo ano abaixo deste (0 no primeiro); nrCredito, nrAnoCredito e
 * dtLancamento vêm do lançamento de crédito estornado (nulos quando ele não existe); escopoLei é o
 * escopo da lei ou ato da entidade cujo código TCE é o cdControleLeiAto.
 * Datas e entidade entram no texto no lugar dos marcadores.
 */
select estorno.idtcelanccreditoest as idtcelanccreditoest,
       estorno.nrestorno,
       estorno.nranoestorno,
       coalesce((select max(anterior.nrestorno)
                   from tcelanccreditoest anterior
                  where anterior.nranoestorno = estorno.nranoestorno
                    and anterior.nrestorno < estorno.nrestorno), 0) as nrestornoanterior,
       lancamento.nrcredito,
       lancamento.nranocredito,
       lancamento.dtlancamento,
       estorno.dtestorno,
       estorno.cdcontroleleiato,
       (select max(ato.idtipoescopolei)
          from cgato ato
         where ato.entidade = :entidade
           and ato.idtce = estorno.cdcontroleleiato) as escopolei,
       estorno.vlestorno,
       estorno.dsmotivo,
       (select count(*)
          from tcelanccreditoest mesmo
         where mesmo.nrestorno = estorno.nrestorno
           and mesmo.nranoestorno = estorno.nranoestorno) as nrregistro
  from tcelanccreditoest estorno
  left join (select credito.nrcredito,
                    credito.nranocredito,
                    min(credito.dtlancamento) as dtlancamento
               from tcelanccredito credito
              group by credito.nrcredito, credito.nranocredito) lancamento
    on lancamento.nrcredito = estorno.nrcredito
   and lancamento.nranocredito = estorno.nranocredito
 where estorno.dtestorno between :dataInicial and :dataFinal
 order by estorno.nranoestorno, estorno.nrestorno

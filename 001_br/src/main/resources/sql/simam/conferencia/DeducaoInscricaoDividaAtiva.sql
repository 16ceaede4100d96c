/*
 * Conferência SIM-AM, arquivo 11 (Dedução de Dívida Ativa). valorArquivo soma as deduções de
 * dívida ativa (tcededucaocreditoda) com dtDeducao no período; valorIntegrado soma, na entidade, o
 * valor dos itens de cancelamento de parcelas em dívida ativa, cancelados no período. O arquivo
 * não tem retenção. temErroImportacao diz se algum registro do período tem erro de importação do
 * SIM-AM (tceerrosimportacaosimam, arquivo 11).
 */
select 11 as codigoarquivo,
       'Dedução de Dívida Ativa' as arquivo,
       (select coalesce(sum(registro.vldeducao), 0)
          from tcededucaocreditoda registro
         where registro.dtdeducao between :dataInicial and :dataFinal) as valorarquivo,
       (select coalesce(sum(integrado.valor), 0)
          from (
                select item.iddebitoparcelareceita, item.valor
                  from tribcancelamentodebitoitem item
                  join tribcancelamentodebito cancelamento
                    on cancelamento.entidade = item.entidade
                   and cancelamento.exercicio = item.exercicio
                   and cancelamento.cancelamentodebito = item.cancelamentodebito
                 where cancelamento.datacancelamento between :dataInicial and :dataFinal
                   and item.situacaolegal <> 0
                   and coalesce(cancelamento.tipodeducao, 0) <> 6
                   and item.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Dívida Ativa' as tipoarquivo,
       exists (select 1
                 from tceerrosimportacaosimam erro
                 join tcededucaocreditoda registro
                   on registro.idtcededucaocreditoda = erro.idregistro
                where erro.identificadorarquivo = 11
                  and registro.dtdeducao between :dataInicial and :dataFinal) as temerroimportacao

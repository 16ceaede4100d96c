/*
 * Conferência SIM-AM, arquivo 5 (Dedução de Crédito). valorArquivo soma as deduções de crédito
 * (tcededucaocredito) com dtDeducao no período; valorIntegrado soma, na entidade, o valor dos
 * itens de cancelamento (isenção, remissão, prescrição...) de parcelas no exercício, cancelados no
 * período. O arquivo não tem retenção. temErroImportacao diz se algum registro do período tem erro
 * de importação do SIM-AM (tceerrosimportacaosimam, arquivo 7).
 */
select 5 as codigoarquivo,
       'Dedução de Crédito' as arquivo,
       (select coalesce(sum(registro.vldeducao), 0)
          from tcededucaocredito registro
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
                   and item.situacaolegal = 0
                   and coalesce(cancelamento.tipodeducao, 0) <> 6
                   and item.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Crédito' as tipoarquivo,
       exists (select 1
                 from tceerrosimportacaosimam erro
                 join tcededucaocredito registro
                   on registro.idtcededucaocredito = erro.idregistro
                where erro.identificadorarquivo = 7
                  and registro.dtdeducao between :dataInicial and :dataFinal) as temerroimportacao

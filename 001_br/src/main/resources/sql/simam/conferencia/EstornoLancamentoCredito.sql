/*
 * Conferência SIM-AM, arquivo 2 (Estorno de Lançamento de Crédito). valorArquivo soma os estornos
 * de lançamento de crédito (tcelanccreditoest) com dtEstorno no período; valorIntegrado soma, na
 * entidade, o valor dos itens de cancelamento do tipo de dedução Estorno (6) de parcelas no
 * exercício, cancelados no período. O arquivo não tem retenção. temErroImportacao diz se algum
 * registro do período tem erro de importação do SIM-AM (tceerrosimportacaosimam, arquivo 2).
 */
select 2 as codigoarquivo,
       'Estorno de Lançamento de Crédito' as arquivo,
       (select coalesce(sum(registro.vlestorno), 0)
          from tcelanccreditoest registro
         where registro.dtestorno between :dataInicial and :dataFinal) as valorarquivo,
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
                   and cancelamento.tipodeducao = 6
                   and item.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Crédito' as tipoarquivo,
       exists (select 1
                 from tceerrosimportacaosimam erro
                 join tcelanccreditoest registro
                   on registro.idtcelanccreditoest = erro.idregistro
                where erro.identificadorarquivo = 2
                  and registro.dtestorno between :dataInicial and :dataFinal) as temerroimportacao

/*
 * Conferência SIM-AM, arquivo 12 (Estorno de Dedução de Dívida Ativa). valorArquivo soma os
 * estornos de dedução de dívida ativa (tcededucaocreditodaest) com dtEstorno no período;
 * valorIntegrado soma, na entidade, o valor dos itens de cancelamento de parcelas em dívida ativa
 * estornados no período. O arquivo não tem retenção. Não há tipo de erro de importação do SIM-AM
 * para este arquivo, por isso temErroImportacao é falso.
 */
select 12 as codigoarquivo,
       'Estorno de Dedução de Dívida Ativa' as arquivo,
       (select coalesce(sum(registro.vlestorno), 0)
          from tcededucaocreditodaest registro
         where registro.dtestorno between :dataInicial and :dataFinal) as valorarquivo,
       (select coalesce(sum(integrado.valor), 0)
          from (
                select item.iddebitoparcelareceita, item.valor
                  from tribcancelamentodebitoitem item
                  join tribcancelamentodebito cancelamento
                    on cancelamento.entidade = item.entidade
                   and cancelamento.exercicio = item.exercicio
                   and cancelamento.cancelamentodebito = item.cancelamentodebito
                 where item.estornado = true
                   and item.dataestorno between :dataInicial and :dataFinal
                   and item.situacaolegal <> 0
                   and coalesce(cancelamento.tipodeducao, 0) <> 6
                   and item.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Dívida Ativa' as tipoarquivo,
       false as temerroimportacao

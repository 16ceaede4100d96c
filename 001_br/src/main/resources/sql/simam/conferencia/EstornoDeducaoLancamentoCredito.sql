/*
 * Conferência SIM-AM, arquivo 6 (Estorno de Dedução de Crédito). valorArquivo soma os estornos de
 * dedução de crédito (tcededucaocreditoest) com dtEstorno no período; valorIntegrado soma, na
 * entidade, o valor dos itens de cancelamento de parcelas no exercício estornados no período. O
 * arquivo não tem retenção. temErroImportacao diz se algum registro do período tem erro de
 * importação do SIM-AM (tceerrosimportacaosimam, arquivo 8).
 */
select 6 as codigoarquivo,
       'Estorno de Dedução de Crédito' as arquivo,
       (select coalesce(sum(registro.vlestorno), 0)
          from tcededucaocreditoest registro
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
                   and item.situacaolegal = 0
                   and coalesce(cancelamento.tipodeducao, 0) <> 6
                   and item.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Crédito' as tipoarquivo,
       exists (select 1
                 from tceerrosimportacaosimam erro
                 join tcededucaocreditoest registro
                   on registro.idtcededucaocreditoest = erro.idregistro
                where erro.identificadorarquivo = 8
                  and registro.dtestorno between :dataInicial and :dataFinal) as temerroimportacao

/*
 * Conferência SIM-AM, arquivo 9 (Atualização Monetária de Dívida Ativa). valorArquivo soma as
 * atualizações monetárias de dívida ativa (tceatualizamonecredda) com dtAtualizacao no período;
 * valorIntegrado soma, na entidade, a correção, os juros e a multa pagos no período por parcelas
 * em dívida ativa. O arquivo não tem retenção. temErroImportacao diz se algum registro do período
 * tem erro de importação do SIM-AM (tceerrosimportacaosimam, arquivo 10).
 */
select 9 as codigoarquivo,
       'Atualização Monetária de Dívida Ativa' as arquivo,
       (select coalesce(sum(registro.vlatualizacao), 0)
          from tceatualizamonecredda registro
         where registro.dtatualizacao between :dataInicial and :dataFinal) as valorarquivo,
       (select coalesce(sum(integrado.valor), 0)
          from (
                select pagamentodebito.iddebitoparcelareceita, pagamentodebito.valorcorrecao + pagamentodebito.valorjuros + pagamentodebito.valormulta as valor
                  from tribpagamentodebito pagamentodebito
                  join tribpagamentobloqueto pagamentobloqueto
                    on pagamentobloqueto.idpagamentobloqueto = pagamentodebito.idpagamentobloqueto
                  join tribpagamento pagamento
                    on pagamento.entidade = pagamentobloqueto.entidade
                   and pagamento.exerciciopagamento = pagamentobloqueto.exerciciopagamento
                   and pagamento.pagamento = pagamentobloqueto.pagamento
                 where pagamento.datapagamento between :dataInicial and :dataFinal
                   and pagamentodebito.situacaolegal <> 0
                   and pagamento.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Dívida Ativa' as tipoarquivo,
       exists (select 1
                 from tceerrosimportacaosimam erro
                 join tceatualizamonecredda registro
                   on registro.idtceatualizamonecredda = erro.idregistro
                where erro.identificadorarquivo = 10
                  and registro.dtatualizacao between :dataInicial and :dataFinal) as temerroimportacao

/*
 * Conferência SIM-AM, arquivo 3 (Atualização Monetária de Crédito). valorArquivo soma as
 * atualizações monetárias de crédito (tceatualizamonecred) com dtAtualizacao no período;
 * valorIntegrado soma, na entidade, a correção, os juros e a multa pagos no período por parcelas
 * no exercício. O arquivo não tem retenção. temErroImportacao diz se algum registro do período tem
 * erro de importação do SIM-AM (tceerrosimportacaosimam, arquivo 5).
 */
select 3 as codigoarquivo,
       'Atualização Monetária de Crédito' as arquivo,
       (select coalesce(sum(registro.vlatualizacao), 0)
          from tceatualizamonecred registro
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
                   and pagamentodebito.situacaolegal = 0
                   and pagamento.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Crédito' as tipoarquivo,
       exists (select 1
                 from tceerrosimportacaosimam erro
                 join tceatualizamonecred registro
                   on registro.idtceatualizamonecred = erro.idregistro
                where erro.identificadorarquivo = 5
                  and registro.dtatualizacao between :dataInicial and :dataFinal) as temerroimportacao

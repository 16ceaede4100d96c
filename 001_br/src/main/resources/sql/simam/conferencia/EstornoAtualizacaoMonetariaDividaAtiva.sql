/*
 * Conferência SIM-AM, arquivo 10 (Estorno de Atualização Monetária de Dívida Ativa). valorArquivo
 * soma os estornos de atualização monetária de dívida ativa (tceatualizamonecreddaest) com
 * dtEstorno no período; valorIntegrado soma, na entidade, a correção, os juros e a multa dos
 * pagamentos de parcelas em dívida ativa estornados no período. O arquivo não tem retenção. Não há
 * tipo de erro de importação do SIM-AM para este arquivo, por isso temErroImportacao é falso.
 */
select 10 as codigoarquivo,
       'Estorno de Atualização Monetária de Dívida Ativa' as arquivo,
       (select coalesce(sum(registro.vlestorno), 0)
          from tceatualizamonecreddaest registro
         where registro.dtestorno between :dataInicial and :dataFinal) as valorarquivo,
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
                 where pagamentodebito.estorno = true
                   and pagamentodebito.dataestorno between :dataInicial and :dataFinal
                   and pagamentodebito.situacaolegal <> 0
                   and pagamento.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Dívida Ativa' as tipoarquivo,
       false as temerroimportacao

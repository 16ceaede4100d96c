/*
 * Conferência SIM-AM, arquivo 14 (Estorno de Arrecadação por Tipo de Crédito). valorArquivo soma
 * os estornos de arrecadação (tcearrtipocreditoest) do mês e ano; valorIntegrado soma, na
 * entidade, o valor pago dos pagamentos estornados no período. O arquivo não tem retenção. Não há
 * tipo de erro de importação do SIM-AM para este arquivo, por isso temErroImportacao é falso.
 */
select 14 as codigoarquivo,
       'Estorno de Arrecadação por Tipo de Crédito' as arquivo,
       (select coalesce(sum(registro.vlestorno), 0)
          from tcearrtipocreditoest registro
         where registro.nrmes = :mes
           and registro.nrano = :ano) as valorarquivo,
       (select coalesce(sum(integrado.valor), 0)
          from (
                select pagamentodebito.iddebitoparcelareceita, pagamentodebito.valorpago as valor
                  from tribpagamentodebito pagamentodebito
                  join tribpagamentobloqueto pagamentobloqueto
                    on pagamentobloqueto.idpagamentobloqueto = pagamentodebito.idpagamentobloqueto
                  join tribpagamento pagamento
                    on pagamento.entidade = pagamentobloqueto.entidade
                   and pagamento.exerciciopagamento = pagamentobloqueto.exerciciopagamento
                   and pagamento.pagamento = pagamentobloqueto.pagamento
                 where pagamentodebito.estorno = true
                   and pagamentodebito.dataestorno between :dataInicial and :dataFinal
                   and pagamento.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Arrecadação' as tipoarquivo,
       false as temerroimportacao

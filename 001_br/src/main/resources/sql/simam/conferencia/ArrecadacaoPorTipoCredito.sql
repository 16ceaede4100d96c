/*
 * Conferência SIM-AM, arquivo 13 (Arrecadação por Tipo de Crédito). valorArquivo soma as
 * arrecadações por tipo de crédito (tcearrtipocredito) do mês e ano; valorIntegrado soma, na
 * entidade, o valor pago no período. Os registros de retenção (lei ou ato do parâmetro
 * LEIATORETENCAOLANCCRED) ficam fora de valorArquivo e vão para valorRetencao, pois não têm origem
 * nos débitos. temErroImportacao diz se algum registro do período tem erro de importação do SIM-AM
 * (tceerrosimportacaosimam, arquivo 4).
 */
select 13 as codigoarquivo,
       'Arrecadação por Tipo de Crédito' as arquivo,
       (select coalesce(sum(registro.vlarrecadacao), 0)
          from tcearrtipocredito registro
         where registro.nrmes = :mes
           and registro.nrano = :ano
           and not exists (select 1
                         from tcelanccredito credito
                         join parametrogeral parametro
                           on trim(parametro.valor) = cast(credito.cdcontroleleiato as varchar)
                        where parametro.parametro = 'LEIATORETENCAOLANCCRED'
                          and credito.nrcredito = registro.nrcredito
                          and credito.nranocredito = registro.nranocredito)) as valorarquivo,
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
                 where pagamento.datapagamento between :dataInicial and :dataFinal
                   and pagamento.entidade = :entidade
               ) integrado) as valorintegrado,
       (select coalesce(sum(registro.vlarrecadacao), 0)
          from tcearrtipocredito registro
         where registro.nrmes = :mes
           and registro.nrano = :ano
           and exists (select 1
                         from tcelanccredito credito
                         join parametrogeral parametro
                           on trim(parametro.valor) = cast(credito.cdcontroleleiato as varchar)
                        where parametro.parametro = 'LEIATORETENCAOLANCCRED'
                          and credito.nrcredito = registro.nrcredito
                          and credito.nranocredito = registro.nranocredito)) as valorretencao,
       'Arrecadação' as tipoarquivo,
       exists (select 1
                 from tceerrosimportacaosimam erro
                 join tcearrtipocredito registro
                   on registro.idtcearrtipocredito = erro.idregistro
                where erro.identificadorarquivo = 4
                  and registro.nrmes = :mes
                  and registro.nrano = :ano) as temerroimportacao

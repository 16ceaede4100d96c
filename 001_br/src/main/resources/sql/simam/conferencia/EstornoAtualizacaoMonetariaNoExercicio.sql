/*
 * Conferência SIM-AM, arquivo 4 (Estorno de Atualização Monetária de Crédito). valorArquivo soma
 * os estornos de atualização monetária de crédito (tceatualizamonecredest) com dtEstorno no
 * período; valorIntegrado soma, na entidade, a correção, os juros e a multa dos pagamentos de
 * parcelas no exercício estornados no período. O arquivo não tem retenção. temErroImportacao diz
 * se algum registro do período tem erro de importação do SIM-AM (tceerrosimportacaosimam, arquivo
 * 6).
 */
select 4 as codigoarquivo,
       'Estorno de Atualização Monetária de Crédito' as arquivo,
       (select coalesce(sum(registro.vlestorno), 0)
          from tceatualizamonecredest registro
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
                   and pagamentodebito.situacaolegal = 0
                   and pagamento.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Crédito' as tipoarquivo,
       exists (select 1
                 from tceerrosimportacaosimam erro
                 join tceatualizamonecredest registro
                   on registro.idtceatualizamonecredest = erro.idregistro
                where erro.identificadorarquivo = 6
                  and registro.dtestorno between :dataInicial and :dataFinal) as temerroimportacao

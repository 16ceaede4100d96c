/*
 * Saldo SIM-AM por crédito (nrCredito e nrAnoCredito) dos créditos do ano consultado, desde o
 * exercício de implantação. Cada registro dos arquivos do crédito é um movimento datado; os
 * estornos entram com o valor negativo no movimento que estornam. saldoInicial soma os movimentos
 * do primeiro dia do ano até a véspera da data inicial; os valores do período somam os da data
 * inicial à final; saldoFinal = saldoInicial + lançamento + atualização - dedução - arrecadação -
 * inscrição em dívida ativa. A arrecadação, guardada por mês, tem a data do primeiro dia do mês.
 * Os filtros opcionais entram na última linha, sobre as colunas do resultado.
 */
select saldo.*
  from (select movimento.nrcredito,
               movimento.nranocredito,
               credito.idtipocredito,
               tipocredito.descricao as descricaotipocredito,
               tdpr.tipocadastro,
               tdpr.cadastrogeral,
               inscricao.nrdivida,
               inscricao.nranodivida,
               movimento.saldoinicial,
               movimento.valorlancamento,
               movimento.valoratualizacao,
               movimento.valordeducao,
               movimento.valorarrecadacao,
               movimento.valorinscricao,
               movimento.saldoinicial
                 + movimento.valorlancamento
                 + movimento.valoratualizacao
                 - movimento.valordeducao
                 - movimento.valorarrecadacao
                 - movimento.valorinscricao as saldofinal
          from (select registro.nrcredito,
                       registro.nranocredito,
                       coalesce(sum(case when registro.data < :dataInicial
                                         then case when registro.tipo in ('L', 'A') then registro.valor else -registro.valor end
                                    end), 0) as saldoinicial,
                       coalesce(sum(case when registro.tipo = 'L' and registro.data >= :dataInicial then registro.valor end), 0) as valorlancamento,
                       coalesce(sum(case when registro.tipo = 'A' and registro.data >= :dataInicial then registro.valor end), 0) as valoratualizacao,
                       coalesce(sum(case when registro.tipo = 'D' and registro.data >= :dataInicial then registro.valor end), 0) as valordeducao,
                       coalesce(sum(case when registro.tipo = 'R' and registro.data >= :dataInicial then registro.valor end), 0) as valorarrecadacao,
                       coalesce(sum(case when registro.tipo = 'I' and registro.data >= :dataInicial then registro.valor end), 0) as valorinscricao
                  from (select lancamento.nrcredito, lancamento.nranocredito, lancamento.dtlancamento as data,
                               'L' as tipo, lancamento.vllancamento as valor
                          from tcelanccredito lancamento
                        union all
                        select estorno.nrcredito, estorno.nranocredito, estorno.dtestorno,
                               'L', -estorno.vlestorno
                          from tcelanccreditoest estorno
                        union all
                        select atualizacao.nrcredito, atualizacao.nranocredito, atualizacao.dtatualizacao,
                               'A', atualizacao.vlatualizacao
                          from tceatualizamonecred atualizacao
                        union all
                        select atualizacao.nrcredito, atualizacao.nranocredito, estorno.dtestorno,
                               'A', -estorno.vlestorno
                          from tceatualizamonecredest estorno
                          join (select distinct nratualizacao, nranoatualizacao, nrcredito, nranocredito
                                  from tceatualizamonecred) atualizacao
                            on atualizacao.nratualizacao = estorno.nratualizacao
                           and atualizacao.nranoatualizacao = estorno.nranoatualizacao
                        union all
                        select deducao.nrcredito, deducao.nranocredito, deducao.dtdeducao,
                               'D', deducao.vldeducao
                          from tcededucaocredito deducao
                        union all
                        select deducao.nrcredito, deducao.nranocredito, estorno.dtestorno,
                               'D', -estorno.vlestorno
                          from tcededucaocreditoest estorno
                          join (select distinct nrdeducao, nranodeducao, nrcredito, nranocredito
                                  from tcededucaocredito) deducao
                            on deducao.nrdeducao = estorno.nrdeducao
                           and deducao.nranodeducao = estorno.nranodeducao
                        union all
                        select arrecadacao.nrcredito, arrecadacao.nranocredito,
                               make_date(cast(arrecadacao.nrano as integer), cast(arrecadacao.nrmes as integer), 1),
                               'R', arrecadacao.vlarrecadacao
                          from tcearrtipocredito arrecadacao
                         where arrecadacao.nrcredito is not null
                        union all
                        select arrecadacao.nrcredito, arrecadacao.nranocredito,
                               make_date(cast(estorno.nrano as integer), cast(estorno.nrmes as integer), 1),
                               'R', -estorno.vlestorno
                          from tcearrtipocreditoest estorno
                          join (select distinct nrarrecadacao, nranoarrecadacao, nrcredito, nranocredito
                                  from tcearrtipocredito
                                 where nrcredito is not null) arrecadacao
                            on arrecadacao.nrarrecadacao = estorno.nrarrecadacao
                           and arrecadacao.nranoarrecadacao = estorno.nranoarrecadacao
                        union all
                        select inscricao.nrcredito, inscricao.nranocredito, inscricao.dtinscricao,
                               'I', inscricao.vlinscricao
                          from tceinsccreditoda inscricao
                         where inscricao.nrcredito is not null
                        union all
                        select inscricao.nrcredito, inscricao.nranocredito, estorno.dtestorno,
                               'I', -estorno.vlestorno
                          from tceinsccreditodaest estorno
                          join (select distinct nrdivida, nranodivida, nrcredito, nranocredito
                                  from tceinsccreditoda
                                 where nrcredito is not null) inscricao
                            on inscricao.nrdivida = estorno.nrdivida
                           and inscricao.nranodivida = estorno.nranodivida) registro
                 where registro.nranocredito = :nranocredito
                   and registro.nranocredito >= :exercicioImplantacao
                   and registro.data >= :dataSaldo
                   and registro.data <= :dataFinal
                 group by registro.nrcredito, registro.nranocredito) movimento
          left join (select nrcredito,
                            nranocredito,
                            max(idtipocredito) as idtipocredito,
                            max(iddebitoparcelareceita) as iddebitoparcelareceita
                       from tcelanccredito
                      group by nrcredito, nranocredito) credito
            on credito.nrcredito = movimento.nrcredito
           and credito.nranocredito = movimento.nranocredito
          left join tribclassificacaoreceitatipo tipocredito
            on tipocredito.classificacaoreceitatipo = credito.idtipocredito
          left join tribdebitoparcelareceita tdpr
            on tdpr.iddebitoparcelareceita = credito.iddebitoparcelareceita
          left join (select nrcredito,
                            nranocredito,
                            max(nrdivida) as nrdivida,
                            max(nranodivida) as nranodivida
                       from tceinsccreditoda
                      where nrcredito is not null
                      group by nrcredito, nranocredito) inscricao
            on inscricao.nrcredito = movimento.nrcredito
           and inscricao.nranocredito = movimento.nranocredito) saldo
 where saldo.nranocredito = :nranocredito
 %s

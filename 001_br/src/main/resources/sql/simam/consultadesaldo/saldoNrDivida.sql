/*
 * Saldo SIM-AM por dívida ativa (nrDivida e nrAnoDivida) das dívidas inscritas do exercício de
 * implantação até o ano consultado. Cada registro dos arquivos da dívida é um movimento datado; os
 * estornos entram com o valor negativo no movimento que estornam. saldoInicial soma os movimentos
 * anteriores à data inicial (o saldo no início do ano mais o do ano até a véspera); os valores do
 * período somam os da data inicial à final; saldoFinal = saldoInicial + inscrição + atualização -
 * dedução - arrecadação. A arrecadação, guardada por mês, tem a data do primeiro dia do mês. Só
 * entram as dívidas com saldo inicial ou com movimento no período. Os filtros opcionais entram na
 * última linha, sobre as colunas do resultado.
 */
select saldo.*
  from (select movimento.nrdivida,
               movimento.nranodivida,
               divida.nrcredito,
               divida.nranocredito,
               divida.idtipocredito,
               tipocredito.descricao as descricaotipocredito,
               tdpr.tipocadastro,
               tdpr.cadastrogeral,
               movimento.saldoinicial,
               movimento.valorinscricao,
               movimento.valoratualizacao,
               movimento.valordeducao,
               movimento.valorarrecadacao,
               movimento.saldoinicial
                 + movimento.valorinscricao
                 + movimento.valoratualizacao
                 - movimento.valordeducao
                 - movimento.valorarrecadacao as saldofinal
          from (select registro.nrdivida,
                       registro.nranodivida,
                       coalesce(sum(case when registro.data < :dataInicial
                                         then case when registro.tipo in ('I', 'A') then registro.valor else -registro.valor end
                                    end), 0) as saldoinicial,
                       coalesce(sum(case when registro.tipo = 'I' and registro.data >= :dataInicial then registro.valor end), 0) as valorinscricao,
                       coalesce(sum(case when registro.tipo = 'A' and registro.data >= :dataInicial then registro.valor end), 0) as valoratualizacao,
                       coalesce(sum(case when registro.tipo = 'D' and registro.data >= :dataInicial then registro.valor end), 0) as valordeducao,
                       coalesce(sum(case when registro.tipo = 'R' and registro.data >= :dataInicial then registro.valor end), 0) as valorarrecadacao,
                       count(case when registro.data >= :dataInicial then 1 end) as movimentosperiodo
                  from (select inscricao.nrdivida, inscricao.nranodivida, inscricao.dtinscricao as data,
                               'I' as tipo, inscricao.vlinscricao as valor
                          from tceinsccreditoda inscricao
                        union all
                        select estorno.nrdivida, estorno.nranodivida, estorno.dtestorno,
                               'I', -estorno.vlestorno
                          from tceinsccreditodaest estorno
                        union all
                        select atualizacao.nrdivida, atualizacao.nranodivida, atualizacao.dtatualizacao,
                               'A', atualizacao.vlatualizacao
                          from tceatualizamonecredda atualizacao
                        union all
                        select atualizacao.nrdivida, atualizacao.nranodivida, estorno.dtestorno,
                               'A', -estorno.vlestorno
                          from tceatualizamonecreddaest estorno
                          join (select distinct nratualizacao, nranoatualizacao, nrdivida, nranodivida
                                  from tceatualizamonecredda) atualizacao
                            on atualizacao.nratualizacao = estorno.nratualizacao
                           and atualizacao.nranoatualizacao = estorno.nranoatualizacao
                        union all
                        select deducao.nrdivida, deducao.nranodivida, deducao.dtdeducao,
                               'D', deducao.vldeducao
                          from tcededucaocreditoda deducao
                        union all
                        select deducao.nrdivida, deducao.nranodivida, estorno.dtestorno,
                               'D', -estorno.vlestorno
                          from tcededucaocreditodaest estorno
                          join (select distinct nrdeducao, nranodeducao, nrdivida, nranodivida
                                  from tcededucaocreditoda) deducao
                            on deducao.nrdeducao = estorno.nrdeducao
                           and deducao.nranodeducao = estorno.nranodeducao
                        union all
                        select arrecadacao.nrdivida, arrecadacao.nranodivida,
                               make_date(cast(arrecadacao.nrano as integer), cast(arrecadacao.nrmes as integer), 1),
                               'R', arrecadacao.vlarrecadacao
                          from tcearrtipocredito arrecadacao
                         where arrecadacao.nrdivida is not null
                        union all
                        select arrecadacao.nrdivida, arrecadacao.nranodivida,
                               make_date(cast(estorno.nrano as integer), cast(estorno.nrmes as integer), 1),
                               'R', -estorno.vlestorno
                          from tcearrtipocreditoest estorno
                          join (select distinct nrarrecadacao, nranoarrecadacao, nrdivida, nranodivida
                                  from tcearrtipocredito
                                 where nrdivida is not null) arrecadacao
                            on arrecadacao.nrarrecadacao = estorno.nrarrecadacao
                           and arrecadacao.nranoarrecadacao = estorno.nranoarrecadacao) registro
                 where registro.nranodivida between :exercicioImplantacao and :nranodivida
                   and registro.data <= :dataFinal
                 group by registro.nrdivida, registro.nranodivida) movimento
          left join (select nrdivida,
                            nranodivida,
                            max(nrcredito) as nrcredito,
                            max(nranocredito) as nranocredito,
                            max(idtipocredito) as idtipocredito,
                            max(iddebitoparcelareceita) as iddebitoparcelareceita
                       from tceinsccreditoda
                      group by nrdivida, nranodivida) divida
            on divida.nrdivida = movimento.nrdivida
           and divida.nranodivida = movimento.nranodivida
          left join tribclassificacaoreceitatipo tipocredito
            on tipocredito.classificacaoreceitatipo = divida.idtipocredito
          left join tribdebitoparcelareceita tdpr
            on tdpr.iddebitoparcelareceita = divida.iddebitoparcelareceita
         where movimento.saldoinicial <> 0
            or movimento.movimentosperiodo > 0) saldo
 where saldo.nranodivida <= :nranodivida
 %s

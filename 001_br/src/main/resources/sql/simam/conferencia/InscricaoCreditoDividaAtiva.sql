/*
 * Conferência SIM-AM, arquivo 7 (Inscrição de Crédito em Dívida Ativa). valorArquivo soma as
 * inscrições em dívida ativa (tceinsccreditoda) com dtInscricao no período; valorIntegrado soma,
 * na entidade, o valor das parcelas inscritas no livro de dívida ativa no período
 * (triblivroregistro.dataInscricao). O arquivo não tem retenção. temErroImportacao diz se algum
 * registro do período tem erro de importação do SIM-AM (tceerrosimportacaosimam, arquivo 9).
 */
select 7 as codigoarquivo,
       'Inscrição de Crédito em Dívida Ativa' as arquivo,
       (select coalesce(sum(registro.vlinscricao), 0)
          from tceinsccreditoda registro
         where registro.dtinscricao between :dataInicial and :dataFinal) as valorarquivo,
       (select coalesce(sum(integrado.valor), 0)
          from (
                select livroparcela.iddebitoparcelareceita, livroparcela.valor
                  from triblivroparcelareceita livroparcela
                  join triblivroregistro livroregistro
                    on livroregistro.entidade = livroparcela.entidade
                   and livroregistro.exercicio = livroparcela.exercicio
                   and livroregistro.livro = livroparcela.livro
                   and livroregistro.sequencia = livroparcela.sequencia
                 where livroregistro.datainscricao between :dataInicial and :dataFinal
                   and livroparcela.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Dívida Ativa' as tipoarquivo,
       exists (select 1
                 from tceerrosimportacaosimam erro
                 join tceinsccreditoda registro
                   on registro.idtceinsccreditoda = erro.idregistro
                where erro.identificadorarquivo = 9
                  and registro.dtinscricao between :dataInicial and :dataFinal) as temerroimportacao

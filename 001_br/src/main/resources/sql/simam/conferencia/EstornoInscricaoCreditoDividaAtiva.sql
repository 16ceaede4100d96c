/*
 * Conferência SIM-AM, arquivo 8 (Estorno de Inscrição de Crédito em Dívida Ativa). valorArquivo
 * soma os estornos de inscrição em dívida ativa (tceinsccreditodaest) com dtEstorno no período;
 * valorIntegrado soma, na entidade, o valor inscrito das parcelas cuja inscrição no livro foi
 * estornada no período. O arquivo não tem retenção. Não há tipo de erro de importação do SIM-AM
 * para este arquivo, por isso temErroImportacao é falso.
 */
select 8 as codigoarquivo,
       'Estorno de Inscrição de Crédito em Dívida Ativa' as arquivo,
       (select coalesce(sum(registro.vlestorno), 0)
          from tceinsccreditodaest registro
         where registro.dtestorno between :dataInicial and :dataFinal) as valorarquivo,
       (select coalesce(sum(integrado.valor), 0)
          from (
                select livroparcela.iddebitoparcelareceita, livroparcela.valor
                  from triblivroestornoparcelareceita estornoparcela
                  join triblivroestorno livroestorno
                    on livroestorno.idlivroestorno = estornoparcela.idlivroestorno
                  join triblivroparcelareceita livroparcela
                    on livroparcela.entidade = estornoparcela.entidade
                   and livroparcela.exercicio = estornoparcela.exercicio
                   and livroparcela.livro = estornoparcela.livro
                   and livroparcela.sequencia = estornoparcela.sequencia
                   and livroparcela.iddebitoparcelareceita = estornoparcela.iddebitoparcelareceita
                 where livroestorno.dataestorno between :dataInicial and :dataFinal
                   and livroparcela.entidade = :entidade
               ) integrado) as valorintegrado,
       cast(0 as numeric) as valorretencao,
       'Dívida Ativa' as tipoarquivo,
       false as temerroimportacao

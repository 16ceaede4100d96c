/*
 * Conferência SIM-AM, arquivo 1 (Lançamento de Crédito). valorArquivo soma os lançamentos de
 * crédito (tcelanccredito) com dtLancamento no período; valorIntegrado soma, na entidade, o valor
 * dos tributos das parcelas lançadas no período (tribdebitoparcela.dataLancamento). Os registros
 * de retenção (lei ou ato do parâmetro LEIATORETENCAOLANCCRED) ficam fora de valorArquivo e vão
 * para valorRetencao, pois não têm origem nos débitos. temErroImportacao diz se algum registro do
 * período tem erro de importação do SIM-AM (tceerrosimportacaosimam, arquivo 1).
 */
select 1 as codigoarquivo,
       'Lançamento de Crédito' as arquivo,
       (select coalesce(sum(registro.vllancamento), 0)
          from tcelanccredito registro
         where registro.dtlancamento between :dataInicial and :dataFinal
           and not exists (select 1
                         from parametrogeral parametro
                        where parametro.parametro = 'LEIATORETENCAOLANCCRED'
                          and trim(parametro.valor) = cast(registro.cdcontroleleiato as varchar))) as valorarquivo,
       (select coalesce(sum(integrado.valor), 0)
          from (
                select tdpr.iddebitoparcelareceita, tdpr.valor
                  from tribdebitoparcelareceita tdpr
                  join tribdebitoparcela tdp
                    on tdp.entidade = tdpr.entidade
                   and tdp.exercicio = tdpr.exercicio
                   and tdp.tipocadastro = tdpr.tipocadastro
                   and tdp.cadastrogeral = tdpr.cadastrogeral
                   and tdp.guiarecolhimento = tdpr.guiarecolhimento
                   and tdp.subdivida = tdpr.subdivida
                   and tdp.parcela = tdpr.parcela
                 where tdp.datalancamento between :dataInicial and :dataFinal
                   and tdpr.entidade = :entidade
               ) integrado) as valorintegrado,
       (select coalesce(sum(registro.vllancamento), 0)
          from tcelanccredito registro
         where registro.dtlancamento between :dataInicial and :dataFinal
           and exists (select 1
                         from parametrogeral parametro
                        where parametro.parametro = 'LEIATORETENCAOLANCCRED'
                          and trim(parametro.valor) = cast(registro.cdcontroleleiato as varchar))) as valorretencao,
       'Crédito' as tipoarquivo,
       exists (select 1
                 from tceerrosimportacaosimam erro
                 join tcelanccredito registro
                   on registro.idtcelanccredito = erro.idregistro
                where erro.identificadorarquivo = 1
                  and registro.dtlancamento between :dataInicial and :dataFinal) as temerroimportacao

select TRIBPARCELAMENTO.idparcelamento as idparcelamento,
       TRIBPARCELAMENTO.numerocontrato as numerocontrato,
       TRIBPARCELAMENTO.anocontrato as anocontrato,
       TRIBPARCELAMENTO.dataparcelamento as dataparcelamento,
       TRIBPARCELAMENTO.tipocadastro as tipocadastro,
       TRIBPARCELAMENTO.cadastrogeral as cadastrogeral,
       (select count(distinct b.idkey)
          from tribparcelamentodebitoorigem tpdo
          join tribdebito td on td.iddebito = tpdo.iddebitonovo
          join tribdebitoparcelareceita tdpr on tdpr.entidade = td.entidade
                                            and tdpr.exercicio = td.exercicio
                                            and tdpr.tipocadastro = td.tipocadastro
                                            and tdpr.cadastrogeral = td.cadastrogeral
                                            and tdpr.guiarecolhimento = td.guiarecolhimento
                                            and tdpr.subdivida = td.subdivida
          join tribbloquetodebito bd on bd.iddebitoparcelareceita = tdpr.iddebitoparcelareceita
          join tribbloqueto b on b.entidade = bd.entidade
                             and b.exerciciobloqueto = bd.exerciciobloqueto
                             and b.bloqueto = bd.bloqueto
         where tpdo.idparcelamento = TRIBPARCELAMENTO.idparcelamento) as totalbloquetoemitido,
       sp.descricao as situacao,
       coalesce(p.nome, preq.nome) as nome
  from tribparcelamento TRIBPARCELAMENTO
  left join tribsituacaoparcelamento sp on sp.situacaoparcelamento = TRIBPARCELAMENTO.situacao
  left join tribcadastrogeral cg on cg.tipocadastro = TRIBPARCELAMENTO.tipocadastro
                                and cg.cadastrogeral = TRIBPARCELAMENTO.cadastrogeral
  left join pessoa p on p.pessoa = cg.pessoa
  left join pessoa preq on preq.pessoa = TRIBPARCELAMENTO.requerente
 where TRIBPARCELAMENTO.entidade = :entidade
   and coalesce(TRIBPARCELAMENTO.estornado, 'N') = 'N'
   and (TRIBPARCELAMENTO.situacao is null or TRIBPARCELAMENTO.situacao = 1)
   $[FiltroDesfazerParcelamento]
   $[FiltroParcelasDesfazerParcelamento]
   $[FiltroParcelasVencer]
 order by TRIBPARCELAMENTO.anocontrato, TRIBPARCELAMENTO.numerocontrato

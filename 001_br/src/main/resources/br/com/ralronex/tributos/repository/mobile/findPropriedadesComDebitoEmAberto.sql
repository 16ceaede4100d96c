select ger.tipocadastro as tipocadastro,
       ger.cadastrogeral as cadastrogeral,
       resp.cnpj_cpf as cpfCnpj,
       resp.nome as nome,
       cid.descricao as cidade,
       trim(concat_ws(' ', tlog.descricao, logr.descricao)) as rua,
       ger.numero as numero,
       ger.complemento as complemento,
       cast(ger.cep as varchar) as cep,
       cid.uf as estado,
       coalesce(sitimob.situacaoimobiliario, sitmob.situacaomobiliario) as situacao,
       coalesce(sitimob.descricao, sitmob.descricao) as descSituacao,
       case when exists (select 1
                           from tribrepresentantelegal rl
                          where rl.tribcadastromobiliario_idkey = ger.idkey
                            and rl.pessoa = pes.pessoa) then 'S' else 'N' end as representanteLegal,
       ger.idcadastrogeraliss as idCadastroGeralIss,
       mob.numeroalvara as numeroAlvara,
       mob.exercicioalvara as exercicioAlvara,
       mob.atividadeprincipal as atividadePrincipal,
       mob.observacaoalvara as observacaoAlvara,
       mob.dataabertura as dataAbertura,
       mob.dataencerramento as dataEncerramento,
       mob.datavalidadealvara as dataValidadeAlvara,
       mob.dataultimafiscalizacao as dataUltimaFiscalizacao,
       case when exists (select 1
                           from tribdebitoparcela tdpc
                           join tribsituacaoparcela tspc on tspc.situacaoparcela = tdpc.situacaodebito
                          where tdpc.entidade = td.entidade
                            and tdpc.exercicio = td.exercicio
                            and tdpc.tipocadastro = td.tipocadastro
                            and tdpc.cadastrogeral = td.cadastrogeral
                            and tdpc.guiarecolhimento = td.guiarecolhimento
                            and tdpc.subdivida = td.subdivida
                            and tspc.tiposituacaoparcela <> 1)
            then false
            else exists (select 1
                           from tribguiarecolhimentoformapag gfp
                          where gfp.entidade = td.entidade
                            and gfp.exercicio = td.exercicio
                            and gfp.guiarecolhimento = td.guiarecolhimento
                            and gfp.vencimento >= :dataVencimento)
       end as possuiCotaUnica
  from tribcadastrogeral ger
 inner join pessoa pes on (pes.pessoa = ger.pessoa
                           or exists (select 1
                                        from tribrepresentantelegal rlp
                                       where rlp.tribcadastromobiliario_idkey = ger.idkey
                                         and rlp.pessoa = pes.pessoa))
  left join pessoa resp on resp.pessoa = ger.pessoa
  left join logradouro logr on logr.idkey = ger.logradouro_idkey
  left join tipologradouro tlog on tlog.tipologradouro = logr.tipologradouro
  left join cidade cid on cid.cidade = ger.cidade
  left join tribcadastromobiliario mob on mob.tribcadastrogeral_idkey = ger.idkey
  left join lateral (select si.situacaoimobiliario, tsi.descricao
                       from tribimobiliariosituacao si
                       join tribsituacaoimobiliario tsi on tsi.situacaoimobiliario = si.situacaoimobiliario
                      where si.tribcadastrogeral_idkey = ger.idkey
                        and si.atual = 'S'
                      order by si.sequencia desc
                      limit 1) sitimob on true
  left join lateral (select sm.situacaomobiliario, tsm.descricao
                       from tribmobiliariosituacao sm
                       join tribsituacaomobiliario tsm on tsm.situacaomobiliario = sm.situacaomobiliario
                      where sm.tipocadastro = ger.tipocadastro
                        and sm.cadastrogeral = ger.cadastrogeral
                        and sm.atual = 'S'
                      order by sm.sequencia desc
                      limit 1) sitmob on true
 inner join tribdebito td on td.tipocadastro = ger.tipocadastro
                         and td.cadastrogeral = ger.cadastrogeral
 where ger.exclusaologica = 'N'
   and pes.cnpj_cpf = :cnpjcpf
   and td.entidade = :entidade
   and td.exercicio = :exercicio
   and exists (select 1
                 from tribdebitoparcela par
                 join tribsituacaoparcela tsp on tsp.situacaoparcela = par.situacaodebito
                 join tribtiposituacaoparcela ttsp on ttsp.tiposituacaoparcela = tsp.tiposituacaoparcela
                where par.entidade = td.entidade
                  and par.exercicio = td.exercicio
                  and par.tipocadastro = td.tipocadastro
                  and par.cadastrogeral = td.cadastrogeral
                  and par.guiarecolhimento = td.guiarecolhimento
                  and par.subdivida = td.subdivida
                  and ttsp.tipo = 'A')
 order by ger.tipocadastro, ger.cadastrogeral

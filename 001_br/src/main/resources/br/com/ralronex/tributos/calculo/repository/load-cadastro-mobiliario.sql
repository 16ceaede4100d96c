with cad as (
     select cadastrogeral.idkey as id,
            cadastrogeral.tipocadastro,
            cadastrogeral.cadastrogeral,
            cadastrogeral.cidade,
            cadastrogeral.bairro_idkey,
            cadastrogeral.datainclusao,
            cadastrogeral.dataalteracao,
            cadastrogeral.visivelnfse,
            cadastrogeral.pessoa
       from tribcadastrogeral cadastrogeral
      where cadastrogeral.exclusaologica = 'N'
        and %s
),
atv as (
     select ma.tribcadastromobiliario_idkey as id,
            row_number() over (partition by ma.tribcadastromobiliario_idkey
                               order by case when ma.atividadeprincipal = 'S' then 0 else 1 end, ma.idkey) as linha,
            count(*) over (partition by ma.tribcadastromobiliario_idkey) as quantidade,
            ma.atividade,
            atividade.graurisco
       from tribmobiliarioatividade ma
      inner join cad on cad.id = ma.tribcadastromobiliario_idkey
       left join tribatividade atividade on atividade.atividade = ma.atividade
      where (ma.datainicio is null or ma.datainicio <= :data)
        and (ma.datafim is null or ma.datafim >= :data)
),
cnaes as (
     select cad.id,
            row_number() over (partition by cad.id
                               order by case when mc.principal = 'S' then 0 else 1 end, mc.idkey) as linha,
            count(*) over (partition by cad.id) as quantidade,
            max(cnae.graurisco) over (partition by cad.id) as maior_graurisco,
            max(cnae.valorbasecalculo) over (partition by cad.id) as maior_valorbasecalculo,
            mc.cnae,
            mc.datainicio,
            mc.datafim,
            cnae.graurisco,
            cnae.valorbasecalculo
       from tribmobiliariocnae mc
      inner join cad on cad.tipocadastro = mc.tipocadastro
                    and cad.cadastrogeral = mc.cadastrogeral
       left join cnae cnae on cnae.cnae = mc.cnae
      where (mc.datainicio is null or mc.datainicio <= :data)
        and (mc.datafim is null or mc.datafim >= :data)
),
serv as (
     select ms.tribcadastromobiliario_idkey as id,
            row_number() over (partition by ms.tribcadastromobiliario_idkey order by ms.idkey) as linha,
            count(*) over (partition by ms.tribcadastromobiliario_idkey) as quantidade,
            servico.servico,
            servico.aliquota,
            servico.aliquotahomologada,
            servico.basecalculo,
            servico.periodo,
            servico.tiposervico
       from tribmobiliarioservico ms
      inner join cad on cad.id = ms.tribcadastromobiliario_idkey
      inner join tribservico servico on servico.idkey = ms.tribservico_idkey
),
linhas as (
     select cad.id, 1 as linha from cad
      union select atv.id, atv.linha from atv
      union select cnaes.id, cnaes.linha from cnaes
      union select serv.id, serv.linha from serv
)
select cad.tipocadastro as cm_tipocadastro,
       cad.cadastrogeral as cm_cadastrogeral,
       cad.id as id,
       cm.registrofederal as cm_registrofederal,
       cm.juntacomercial as cm_juntacomercial,
       cm.inscricaoestadual as cm_inscricaoestadual,
       cm.numeroregistro as cm_numeroregistro,
       cm.microempresa as cm_microempresa,
       cm.areautilizada as cm_areautilizada,
       cast(cm.dataabertura as varchar) as cm_dataabertura,
       cast(cm.datavalidadealvara as varchar) as cm_datavalidadealvara,
       cast(cm.dataencerramento as varchar) as cm_dataencerramento,
       cast(cm.dataultimafiscalizacao as varchar) as cm_dataultimafiscalizacao,
       cm.categoriamobiliario as cm_categoriamobiliario,
       cm.classificacaomobiliario as cm_classificacaomobiliario,
       cast(cm.dataalvara as varchar) as cm_dataalvara,
       cm.tipocadastroimobiliario as cm_tipocadastroimobiliario,
       cm.cadastrogeralimobiliario as cm_cadastrogeralimobiliario,
       cm.exercicioalvara as cm_exercicioalvara,
       cm.numeroalvara as cm_numeroalvara,
       cm.qtdefuncionario as cm_qtdefuncionario,
       cm.cmcresponsavel as cm_cmcresponsavel,
       cm.areapublicidade1 as cm_areapublicidade1,
       cm.areapublicidade2 as cm_areapublicidade2,
       cast(cm.dataauditoriainicio as varchar) as cm_dataauditoriainicio,
       cast(cm.dataauditoriafim as varchar) as cm_dataauditoriafim,
       cast(cm.datahomologacao as varchar) as cm_datahomologacao,
       cm.ramoatividade as cm_ramoatividade,
       cm.areabombeiro as cm_areabombeiro,
       cm.dispensanotafiscal as cm_dispensanotafiscal,
       cm.substituicaotributaria as cm_substituicaotributaria,
       cm.idnaturezajuridica as cm_idnaturezajuridica,
       cm.areapatio as cm_areapatio,
       cm.areaconstruida as cm_areaconstruida,
       cm.setorvistoria as cm_setorvistoria,
       cm.lotacaovistoria as cm_lotacaovistoria,
       (select max(cnaegr.graurisco)
          from tribmobiliariocnae mcgr
          join cnae cnaegr on cnaegr.cnae = mcgr.cnae
         where mcgr.tipocadastro = cad.tipocadastro
           and mcgr.cadastrogeral = cad.cadastrogeral
           and (mcgr.datainicio is null or mcgr.datainicio <= :data)
           and (mcgr.datafim is null or mcgr.datafim >= :data)) as cm_graurisco,
       cast(cm.dataabertura as varchar) as cm_datainicioatividades,
       cm.pessoamobiliario as cm_pessoamobiliario,
       cad.cidade as cg_cidade,
       cad.bairro_idkey as cg_bairro,
       cast(cad.datainclusao as varchar) as cg_datainclusao,
       cast(cad.dataalteracao as varchar) as cg_dataalteracao,
       cast(null as varchar) as cg_vistoriado,
       case when cad.visivelnfse = true then 'S' when cad.visivelnfse = false then 'N' end as cg_visivelnfse,
       sit.situacaomobiliario as sit_situacaomobiliario,
       sit.tiposituacaomobiliario as sit_tiposituacaomobiliario,
       reg.idregimefiscal as reg_idregimefiscal,
       hora.horarioespecial as hora_horarioespecial,
       cast(p.tipopessoa as varchar) as p_tipopessoa,
       atv.atividade as atv_atividade,
       atv.graurisco as atv_graurisco,
       atv.quantidade as atv_quantidade,
       cnaes.cnae as cnae_cnae,
       cast(cnaes.datainicio as varchar) as cnae_datainicio,
       cast(cnaes.datafim as varchar) as cnae_datafim,
       cnaes.quantidade as cnae_quantidade,
       cnaes.graurisco as cnae_graurisco,
       cnaes.valorbasecalculo as cnae_valorbasecalculo,
       cast(null as bigint) as cnae_classificacaoatividade,
       cnaes.maior_graurisco as cnae_maior_graurisco,
       cnaes.maior_valorbasecalculo as cnae_maior_valorbasecalculo,
       cast(null as numeric) as cnae_possui_vigilanciasanitaria,
       serv.servico as serv_servico,
       serv.quantidade as serv_quantidade,
       serv.aliquota as serv_aliquota,
       serv.aliquotahomologada as serv_aliquotahomologada,
       cast(serv.basecalculo as varchar) as serv_basecalculo,
       cast(serv.periodo as varchar) as serv_periodo,
       cast(serv.tiposervico as varchar) as serv_tiposervico
  from cad
 inner join linhas on linhas.id = cad.id
 inner join tribcadastromobiliario cm on cm.tribcadastrogeral_idkey = cad.id
  left join pessoa p on p.pessoa = cad.pessoa
  left join atv on atv.id = linhas.id and atv.linha = linhas.linha
  left join cnaes on cnaes.id = linhas.id and cnaes.linha = linhas.linha
  left join serv on serv.id = linhas.id and serv.linha = linhas.linha
  left join lateral (select situacao.situacaomobiliario,
                            tiposituacao.tiposituacaomobiliario
                       from tribmobiliariosituacao situacao
                       join tribsituacaomobiliario tiposituacao
                         on tiposituacao.situacaomobiliario = situacao.situacaomobiliario
                      where situacao.tipocadastro = cad.tipocadastro
                        and situacao.cadastrogeral = cad.cadastrogeral
                        and situacao.atual = 'S'
                      order by situacao.sequencia desc
                      limit 1) sit on true
  left join lateral (select regime.idregimefiscal
                       from tribmobiliarioregimefiscal regime
                      where regime.tribcadastrogeral_idkey = cad.id
                        and (regime.datainicial is null or regime.datainicial <= :data)
                        and (regime.datafinal is null or regime.datafinal >= :data)
                      order by regime.datainicial desc nulls last
                      limit 1) reg on true
  left join lateral (select horario.horarioespecial
                       from tribmobiliariohorarioespecial horario
                      where horario.tribcadastromobiliario_idkey = cad.id
                      order by horario.idkey
                      limit 1) hora on true
 order by cad.id, linhas.linha

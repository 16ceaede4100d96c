select cadastrogeral.tipocadastro as ci_tipocadastro,
       cadastrogeral.cadastrogeral as ci_cadastrogeral,
       cadastrogeral.idkey as ci_tribcadastrogeral_idkey,
       (select count(*)
          from tribimobiliariosegmento segcount
         where segcount.tribcadastroimobiliario_idkey = cadastrogeral.idkey) as quantidadeconstrucoes,
       ci.areatotalconstruida as ci_areatotalconstruida,
       ci.inscricaocadastral as ci_inscricaocadastral,
       ci.inscricaocadastralanterior as ci_inscricaocadastralanterior,
       ci.quadra_inscricaocadastral as ci_quadra_inscricaocadastral,
       ci.lote_inscricaocadastral as ci_lote_inscricaocadastral,
       ci.distrito_inscricaocadastral as ci_distrito_inscricaocadastral,
       setor.setor as ci_setor_inscricaocadastral,
       ci.unidade_inscricaocadastral as ci_unidade_inscricaocadastral,
       ci.distrito_descr as ci_distrito_descr,
       ci.setor_descr as ci_setor_descr,
       ci.quadra_descr as ci_quadra_descr,
       ci.lote_descr as ci_lote_descr,
       ci.unidade_descr as ci_unidade_descr,
       ci.imobiliaria as ci_imobiliaria,
       ci.tribcondominio_idkey as ci_condominio,
       ci.tribloteamento_idkey as ci_loteamento,
       ci.arealote as ci_arealote,
       ci.profundidademedia as ci_profundidademedia,
       ci.matricula as ci_matricula,
       ci.cartorio as ci_cartorio,
       cast(ci.datamatricula as varchar) as ci_datamatricula,
       ci.facequadra as ci_facequadra,
       ci.areaunidadeconstruida as ci_areaunidadeconstruida,
       ci.areautillote as ci_areautillote,
       ci.areaprivativa as ci_areaprivativa,
       ci.areacomum as ci_areacomum,
       ci.complementolote as ci_complementolote,
       cast(ci.tipoimovel as varchar) as ci_tipoimovel,
       cast(ci.tipolote as varchar) as ci_tipolote,
       ci.quadricula_inscricaocadastral as ci_quadricula_inscricao,
       ci.numeroincra as ci_numeroincra,
       ci.situacaodesapropriado as ci_situacaodesapropriado,
       ci.quadricula_descri as ci_quadricula_descri,
       ci.areatotalinscricao as ci_areatotalinscricao,
       cadastrogeral.pessoa as cg_pessoa,
       cadastrogeral.logradouro_idkey as cg_logradouro,
       cadastrogeral.numero as cg_numero,
       cadastrogeral.englobado as cg_englobado,
       cadastrogeral.complemento as cg_complemento,
       cadastrogeral.suspensoemissao as cg_suspensoemissao,
       cadastrogeral.cidade as cg_cidade,
       cadastrogeral.bairro_idkey as cg_bairro,
       cadastrogeral.correspondencialocal as cg_correspondencialocal,
       cast(cadastrogeral.datainclusao as varchar) as cg_datainclusao,
       cast(cadastrogeral.dataalteracao as varchar) as cg_dataalteracao,
       cadastrogeral.cep as cg_cep,
       cast(null as bigint) as cg_tipocadastroanterior,
       cadastrogeral.cadastrogeralanterior as cg_cadastrogeralanterior,
       cadastrogeral.enderecocorrespondencia as cg_enderecocorrespondencia,
       cadastrogeral.numerocorrespondencia as cg_numerocorrespondencia,
       cadastrogeral.complementocorrespondencia as cg_complementocorrespondencia,
       cadastrogeral.cidadeufcorrespondencia as cg_cidadeufcorrespondencia,
       cadastrogeral.cepcorrespondencia as cg_cepcorrespondencia,
       cadastrogeral.bairrocorrespondencia as cg_bairrocorrespondencia,
       cadastrogeral.enderecoentregacarneanual as cg_enderecoentregacarneanual,
       cadastrogeral.ufcorrespondencia as cg_ufcorrespondencia,
       sit.situacaoimobiliario as sit_situacaoimobiliario,
       sit.tiposituacaoimobiliario as sit_tiposituacaoimobiliario,
       case when ci.caucionado = 'S'
              or exists (select 1
                           from tribcadastroimobiliariocaucao caucao
                          where caucao.tribcadastrogeral_idkey = cadastrogeral.idkey)
            then 1 else 0 end as sit_existecaucao,
       segmento.idkey as seg_id,
       segmento.principal as seg_principal,
       segmento.sequencia as seg_sequencia,
       segmento.tiposegmento as seg_tiposegmento,
       segmento.areaconstruida as seg_areaconstruida,
       segmento.areacoberta as seg_areacoberta,
       segmento.areadescoberta as seg_areadescoberta,
       sitseg.lancaimposto as sitseg_lancaimposto,
       cast(null as varchar) as sitseg_situacaoregular,
       tiposeg.descricao as tiposeg_descricao,
       lt.idlogradourotestada as lt_idlogradourotestada,
       lt.distrito as lt_distrito,
       lt.setor as lt_setor,
       ltlogr.cidade as lt_cidade,
       lt.logradouro_idkey as lt_logradouro,
       lt.quadra as lt_quadra,
       lt.facequadra as lt_facequadra,
       cast(lt.lado as varchar) as lt_lado,
       lt.quadraoposta as lt_quadraoposta,
       lt.quadricula as lt_quadricula,
       lte.exercicio as lte_exercicio,
       cast(null as numeric) as lte_largurarua,
       lte.valormetroquadrado as lte_valorterreno,
       cast(null as numeric) as lte_valorterrenoitbi,
       cast(null as numeric) as lte_valorterrenooutro,
       itg.codigotestadagenerica as itg_codigotestadagenerica,
       itglogr.cidade as itg_cidade,
       itg.logradouro_idkey as itg_logradouro,
       itg.tamanho as itg_tamanho,
       itg.profundidade as itg_profundidade,
       itg.face as itg_face,
       itg.valorm2 as itg_valorm2,
       itg.numero as itg_numero,
       it.tamanhotestada as it_testadaprincipal,
       (select coalesce(sum(itsoma.tamanhotestada), 0)
          from tribimobiliariotestada itsoma
         where itsoma.tribcadastrogeral_idkey = cadastrogeral.idkey) as it_somatestada
  from tribcadastrogeral cadastrogeral
 inner join tribcadastroimobiliario ci on ci.tribcadastrogeral_idkey = cadastrogeral.idkey
  left join tribsetor setor on setor.idkey = ci.tribsetor_idkey
  left join lateral (select situacao.situacaoimobiliario,
                            tiposituacao.tiposituacaoimobiliario
                       from tribimobiliariosituacao situacao
                       join tribsituacaoimobiliario tiposituacao
                         on tiposituacao.situacaoimobiliario = situacao.situacaoimobiliario
                      where situacao.tribcadastrogeral_idkey = cadastrogeral.idkey
                        and situacao.atual = 'S'
                      order by situacao.sequencia desc
                      limit 1) sit on true
  left join tribimobiliariosegmento segmento on segmento.tribcadastroimobiliario_idkey = cadastrogeral.idkey
  left join tribsituacaosegmento sitseg on sitseg.idsituacaosegmento = segmento.idsituacaosegmento
  left join tribtiposegmento tiposeg on tiposeg.tiposegmento = segmento.tiposegmento
  left join lateral (select testada.idlogradourotestada, testada.tamanhotestada
                       from tribimobiliariotestada testada
                      where testada.tribcadastrogeral_idkey = cadastrogeral.idkey
                      order by case when testada.principal = 'S' then 0 else 1 end, testada.idkey
                      limit 1) it on true
  left join triblogradourotestada lt on lt.idlogradourotestada = it.idlogradourotestada
  left join logradouro ltlogr on ltlogr.idkey = lt.logradouro_idkey
  left join lateral (select exercicio.exercicio, exercicio.valormetroquadrado
                       from triblogradourotestadaexercicio exercicio
                      where exercicio.idlogradourotestada = lt.idlogradourotestada
                        and exercicio.exercicio = :exercicio
                      order by exercicio.sequencia desc nulls last
                      limit 1) lte on true
  left join lateral (select generica.*
                       from tribimobiliariotestadagenerica generica
                      where generica.tribcadastroimobiliario_idkey = cadastrogeral.idkey
                      order by case when generica.principal = 'S' then 0 else 1 end, generica.idkey
                      limit 1) itg on true
  left join logradouro itglogr on itglogr.idkey = itg.logradouro_idkey
 where cadastrogeral.exclusaologica = 'N'
   and %s
 order by cadastrogeral.idkey, segmento.sequencia

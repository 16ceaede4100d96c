select b.nome as nome,
       b.pessoa as pessoa,
       b.tipopessoa as tipoPessoa,
       b.cnpj_cpf as cpfCnpj,
       coalesce(ts.descricao, 'Sócio') as vinculoDescricao,
       case when csp.responsavel then true else false end as principal,
       a.idkey as idCadastro,
       a.tipocadastro as tipoCadastro,
       a.cadastrogeral as cadastroGeral,
       coalesce(sitimob.descricao, sitmob.descricao) as situacao,
       tlog.descricao as tipoLogradouro,
       logr.descricao as logradouro,
       a.numero as numero,
       bair.descricao as bairro,
       cid.descricao as cidade,
       cid.uf as unidadeFederacao
  from tribcadastrogeral a
 inner join tribcontratosocial cs on cs.tribcadastromobiliario_idkey = a.idkey
 inner join tribcontratosocialpessoa csp on csp.tribcontratosocial_idkey = cs.idkey
 inner join pessoa b on b.pessoa = csp.pessoa
  left join tribtiposocio ts on ts.tiposocio = csp.tiposocio
  left join lateral (select tsi.descricao
                       from tribimobiliariosituacao si
                       join tribsituacaoimobiliario tsi on tsi.situacaoimobiliario = si.situacaoimobiliario
                      where si.tribcadastrogeral_idkey = a.idkey
                        and si.atual = 'S'
                      order by si.sequencia desc
                      limit 1) sitimob on true
  left join lateral (select tsm.descricao
                       from tribmobiliariosituacao sm
                       join tribsituacaomobiliario tsm on tsm.situacaomobiliario = sm.situacaomobiliario
                      where sm.tipocadastro = a.tipocadastro
                        and sm.cadastrogeral = a.cadastrogeral
                        and sm.atual = 'S'
                      order by sm.sequencia desc
                      limit 1) sitmob on true
  left join logradouro logr on logr.idkey = a.logradouro_idkey
  left join tipologradouro tlog on tlog.tipologradouro = logr.tipologradouro
  left join bairro bair on bair.idkey = a.bairro_idkey
  left join cidade cid on cid.cidade = a.cidade
 where a.idkey = :idCadastro
   and cs.sequencia = (select max(cs2.sequencia)
                         from tribcontratosocial cs2
                        where cs2.tribcadastromobiliario_idkey = a.idkey)
 order by b.nome

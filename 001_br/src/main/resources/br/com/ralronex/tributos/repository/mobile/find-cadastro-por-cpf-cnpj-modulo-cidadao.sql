select GER.IDKEY as id,
       GER.TIPOCADASTRO as tipoCadastro,
       case GER.TIPOCADASTRO when 1 then 'Imobiliário'
                             when 2 then 'Mobiliário'
                             when 3 then 'Rural'
                             when 4 then 'Cemitério'
                             when 9 then 'Avulso'
                             else cast(GER.TIPOCADASTRO as varchar) end as descricaoTipoCadastro,
       GER.CADASTROGERAL as cadastroGeral,
       coalesce(CI.INSCRICAOCADASTRAL, GER.IDENTIFICACAO) as inscricao,
       RESP.NOME as nome,
       RESP.CNPJ_CPF as cpfCnpj,
       trim(concat_ws(' ', TLOG.DESCRICAO, LOGR.DESCRICAO, GER.NUMERO, GER.COMPLEMENTO, BAIR.DESCRICAO)) as endereco,
       case when RESP.CNPJ_CPF = :cpfcnpj then 'PRINCIPAL' else 'CORESPONSAVEL' end as tipoVinculo
  from TRIBCADASTROGERAL GER
  left join PESSOA RESP on RESP.PESSOA = GER.PESSOA
  left join TRIBCADASTROIMOBILIARIO CI on CI.TRIBCADASTROGERAL_IDKEY = GER.IDKEY
  left join LOGRADOURO LOGR on LOGR.IDKEY = GER.LOGRADOURO_IDKEY
  left join TIPOLOGRADOURO TLOG on TLOG.TIPOLOGRADOURO = LOGR.TIPOLOGRADOURO
  left join BAIRRO BAIR on BAIR.IDKEY = GER.BAIRRO_IDKEY
  left join lateral (select 1 as EXISTEDEBITO
                       from TRIBDEBITOPARCELA TDP
                       join TRIBSITUACAOPARCELA TSP on TSP.SITUACAOPARCELA = TDP.SITUACAODEBITO
                       join TRIBTIPOSITUACAOPARCELA TTSP on TTSP.TIPOSITUACAOPARCELA = TSP.TIPOSITUACAOPARCELA
                      where TDP.TIPOCADASTRO = GER.TIPOCADASTRO
                        and TDP.CADASTROGERAL = GER.CADASTROGERAL
                        and TTSP.TIPO = 'A'
                      limit 1) VERIFICADEBITO on true
  left join lateral (select case when exists (select 1
                                                from TRIBDEBITOPARCELA TDP
                                                join TRIBSITUACAOPARCELA TSP on TSP.SITUACAOPARCELA = TDP.SITUACAODEBITO
                                                join TRIBTIPOSITUACAOPARCELA TTSP on TTSP.TIPOSITUACAOPARCELA = TSP.TIPOSITUACAOPARCELA
                                               where TDP.TIPOCADASTRO = GER.TIPOCADASTRO
                                                 and TDP.CADASTROGERAL = GER.CADASTROGERAL
                                                 and TTSP.TIPO = 'A'
                                                 and TDP.DATAVENCIMENTO < current_date)
                             then 'true' else 'false' end as DEBITOVENCIDO) VERIFICAVENCIDO on true
  left join lateral (select 1 as EXISTECARNE
                       from TRIBCARNE CAR
                      where CAR.TIPOCADASTRO = GER.TIPOCADASTRO
                        and CAR.CADASTROGERAL = GER.CADASTROGERAL
                      limit 1) VERIFICACARNE on true
 where GER.EXCLUSAOLOGICA = 'N'
   and (RESP.CNPJ_CPF = :cpfcnpj
        or exists (select 1
                     from TRIBPROPRIETARIO PROP
                     join PESSOA PP on PP.PESSOA = PROP.PESSOA
                    where PROP.TRIBCADASTROGERAL_IDKEY = GER.IDKEY
                      and PP.CNPJ_CPF = :cpfcnpj))
 %s

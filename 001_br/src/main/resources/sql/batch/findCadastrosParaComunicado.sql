/*
 * Cadastros (e seus contribuintes) para a geração manual de comunicado. A última linha recebe os
 * filtros escolhidos, cada um iniciado por AND e escrito sobre as tabelas pelo próprio nome
 * (TRIBCADASTROGERAL, TRIBCADASTROIMOBILIARIO, PESSOA, LOGRADOURO, BAIRRO, CIDADE e as respostas
 * do boletim ligadas a TRIBCADASTROGERAL.IDKEY).
 */
select tribcadastrogeral.idkey as idcadastro,
       tribcadastrogeral.tipocadastro,
       tribcadastrogeral.cadastrogeral,
       pessoa.pessoa as codigopessoa,
       pessoa.nome as nomepessoa
  from tribcadastrogeral tribcadastrogeral
  join pessoa pessoa
    on pessoa.pessoa = tribcadastrogeral.pessoa
  left join tribcadastroimobiliario tribcadastroimobiliario
    on tribcadastroimobiliario.tribcadastrogeral_idkey = tribcadastrogeral.idkey
  left join logradouro logradouro
    on logradouro.idkey = tribcadastrogeral.logradouro_idkey
  left join bairro bairro
    on bairro.idkey = tribcadastrogeral.bairro_idkey
  left join cidade cidade
    on cidade.cidade = logradouro.cidade
 where coalesce(tribcadastrogeral.exclusaologica, 'N') = 'N'
 %s

select distinct resposta.idlogradourotestada as referencia,
       campo.id as idcampo,
       campo.identificador as identificador,
       coalesce(resposta.valor, cast(alternativa.codigo as varchar)) as valor,
       alternativa.valor as alternativavalor
  from respostalogradouro resposta
 inner join tribimobiliariotestada testada on testada.idlogradourotestada = resposta.idlogradourotestada
 inner join tribcadastrogeral cadastrogeral on cadastrogeral.idkey = testada.tribcadastrogeral_idkey
 inner join campo campo on campo.id = resposta.idcampo
  left join alternativa alternativa on alternativa.id = resposta.idalternativa
 where cadastrogeral.exclusaologica = 'N'
   and %s
   and %s

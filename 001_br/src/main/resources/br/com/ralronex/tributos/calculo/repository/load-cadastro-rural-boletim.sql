select cadastrogeral.idkey as referencia,
       campo.id as idcampo,
       campo.identificador as identificador,
       coalesce(resposta.valor, cast(alternativa.codigo as varchar)) as valor,
       alternativa.valor as alternativavalor
  from respostarural resposta
 inner join tribcadastrogeral cadastrogeral on cadastrogeral.idkey = resposta.idcadastrorural
 inner join campo campo on campo.id = resposta.idcampo
  left join alternativa alternativa on alternativa.id = resposta.idalternativa
 where cadastrogeral.exclusaologica = 'N'
   and %s
   and %s

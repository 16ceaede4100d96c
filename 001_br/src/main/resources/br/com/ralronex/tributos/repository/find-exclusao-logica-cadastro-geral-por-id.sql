select cg.idkey as id,
       cg.tipocadastro as tipocadastro,
       cg.cadastrogeral as cadastrogeral,
       cg.exclusaologica as exclusaologica,
       cg.dataexclusaologica as dataexclusaologica,
       cg.datarestauracaologica as datarestauracaologica,
       cg.motivoexclusaologica as motivoexclusaologica,
       mel.descricao as descricaomotivoexclusaologica
  from tribcadastrogeral cg
  left join tribmotivoexclusaologica mel on mel.idmotivoexclusaologica = cg.motivoexclusaologica
 where cg.idkey = :id

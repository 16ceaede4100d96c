select %s
       coalesce(sum(consultadebitoitem.valororiginal), 0) as valororiginal,
       coalesce(sum(consultadebitoitem.valor), 0) as valor,
       coalesce(sum(consultadebitoitem.valorjuros), 0) as valorjuros,
       coalesce(sum(consultadebitoitem.valormulta), 0) as valormulta,
       coalesce(sum(consultadebitoitem.valorcorrecao), 0) as valorcorrecao,
       coalesce(sum(consultadebitoitem.valorliquido), 0) as valorliquido
  from consultadebitoitem consultadebitoitem
  left join pessoa pessoa on pessoa.pessoa = consultadebitoitem.pessoa
  left join tribguiarecolhimento divida on divida.entidade = consultadebitoitem.entidade
                                       and divida.exercicio = consultadebitoitem.exercicio
                                       and divida.guiarecolhimento = consultadebitoitem.divida
  left join tribreceitatipo tipoTributo on tipoTributo.tiporeceita = consultadebitoitem.tipotributo
 where consultadebitoitem.idconsultadebito = :idConsulta
%s
%s

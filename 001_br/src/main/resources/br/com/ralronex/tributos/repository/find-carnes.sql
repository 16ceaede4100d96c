select carne.entidade as entidade,
       carne.exercicio as exercicio,
       carne.carne as carne,
       carne.tipocadastro as tipocadastro,
       carne.cadastrogeral as cadastrogeral,
       p.pessoa as pessoa,
       p.nome as nomepessoa,
       carne.data as dataemissao,
       cast(carne.situacaocarne as varchar) as situacaocarne,
       (select count(*)
          from tribcarnebloqueto cb
         where cb.entidade = carne.entidade
           and cb.exercicio = carne.exercicio
           and cb.carne = carne.carne) as quantidadeboletos,
       (select coalesce(sum(coalesce(b.valorprincipal, 0) + coalesce(b.valorjuros, 0) + coalesce(b.valormulta, 0)
                            + coalesce(b.valorcorrecao, 0) - coalesce(b.valordesconto, 0)), 0)
          from tribcarnebloqueto cb
          join tribbloqueto b on b.idkey = cb.idbloqueto
         where cb.entidade = carne.entidade
           and cb.exercicio = carne.exercicio
           and cb.carne = carne.carne) as valortotal
  from tribcarne carne
  left join tribcadastrogeral cg on cg.tipocadastro = carne.tipocadastro
                                and cg.cadastrogeral = carne.cadastrogeral
  left join pessoa p on p.pessoa = cg.pessoa
 where carne.entidade = :entidade
 %s

select tdpr.iddebitoparcelareceita as iddebitoparcelareceita,
       tdpr.parcela as parcela,
       tdpr.receita as tributo,
       r.descricao as descricaotributo,
       tdpr.valor as valor,
       tdpr.valorjuros as valorjuros,
       tdpr.valormulta as valormulta,
       tdpr.valorcorrecao as valorcorrecao,
       tdpr.valordesconto as valordesconto
  from tribdebitoparcelareceita tdpr
  left join tribreceita r on r.entidade = tdpr.entidade
                         and r.exercicio = tdpr.exercicio
                         and r.receita = tdpr.receita
 where tdpr.entidade = :entidade
   and tdpr.exercicio = :exercicio
   and tdpr.tipocadastro = :tipoCadastro
   and tdpr.cadastrogeral = :cadastroGeral
   and tdpr.guiarecolhimento = :divida
   and tdpr.subdivida = :subdivida
   and tdpr.parcela = :parcela
 order by tdpr.receita

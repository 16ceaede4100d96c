select tdpr.iddebitoparcelareceita as iddebitoparcelareceita,
       tdpr.valor as valor,
       tdpr.valorjuros as valorjuros,
       tdpr.valormulta as valormulta,
       tdpr.valorcorrecao as valorcorrecao
  from tribdebitoparcela tdp
  join tribdebitoparcelareceita tdpr on tdpr.entidade = tdp.entidade
                                    and tdpr.exercicio = tdp.exercicio
                                    and tdpr.tipocadastro = tdp.tipocadastro
                                    and tdpr.cadastrogeral = tdp.cadastrogeral
                                    and tdpr.guiarecolhimento = tdp.guiarecolhimento
                                    and tdpr.subdivida = tdp.subdivida
                                    and tdpr.parcela = tdp.parcela
 where tdp.tipocadastro = :tipoCadastro
   and tdp.cadastrogeral = :cadastroGeral
   and tdp.livro = :livro
   and tdp.exerciciolivro = :exercicio
 order by tdpr.exercicio, tdpr.guiarecolhimento, tdpr.subdivida, tdpr.parcela, tdpr.receita

select td.iddebito as id,
       tdp.entidade as entidade,
       tdp.exercicio as exercicio,
       tdp.tipocadastro as tipocadastro,
       tdp.cadastrogeral as cadastrogeral,
       tdp.guiarecolhimento as divida,
       tdp.subdivida as subdivida,
       tdp.parcela as parcela,
       tdp.mesreferencia as mesreferencia,
       tdp.anoreferencia as anoreferencia,
       tdp.idcartorio as idcartorio,
       tdp.numerodistribuicao as numerodistribuicao,
       tdp.datadistribuicao as datadistribuicao,
       tdp.livro as numerolivro,
       tdp.exerciciolivro as exerciciolivroid,
       tdp.numerofolha as numerofolha,
       tdp.numeroinscricao as numeroinscricao,
       tdp.dataajuizamento as dataajuizamento,
       tdp.processojudicial as processojudicial
  from tribdebito td
  join tribdebitoparcela tdp on tdp.entidade = td.entidade
                            and tdp.exercicio = td.exercicio
                            and tdp.tipocadastro = td.tipocadastro
                            and tdp.cadastrogeral = td.cadastrogeral
                            and tdp.guiarecolhimento = td.guiarecolhimento
                            and tdp.subdivida = td.subdivida
 where td.iddebito = :id
   and tdp.parcela = :parcela

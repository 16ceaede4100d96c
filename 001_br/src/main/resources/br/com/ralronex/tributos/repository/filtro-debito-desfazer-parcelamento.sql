 and exists (select 1
               from tribparcelamentodebitoorigem tpdo90
               join tribdebito td90 on td90.iddebito = tpdo90.iddebitonovo
               join tribdebitoparcela tdp90 on tdp90.entidade = td90.entidade
                                           and tdp90.exercicio = td90.exercicio
                                           and tdp90.tipocadastro = td90.tipocadastro
                                           and tdp90.cadastrogeral = td90.cadastrogeral
                                           and tdp90.guiarecolhimento = td90.guiarecolhimento
                                           and tdp90.subdivida = td90.subdivida
               join tribsituacaoparcela tsp90 on tsp90.situacaoparcela = tdp90.situacaodebito
               join tribtiposituacaoparcela ttsp90 on ttsp90.tiposituacaoparcela = tsp90.tiposituacaoparcela
              where tpdo90.idparcelamento = TRIBPARCELAMENTO.idparcelamento
                and ttsp90.tipo = 'A'
                and tdp90.datavencimento <= current_date - 90)

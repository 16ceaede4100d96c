 and not exists (select 1
                   from tribparcelamentodebitoorigem tpdobv
                   join tribdebito tdbv on tdbv.iddebito = tpdobv.iddebitonovo
                   join tribdebitoparcelareceita tdprbv on tdprbv.entidade = tdbv.entidade
                                                       and tdprbv.exercicio = tdbv.exercicio
                                                       and tdprbv.tipocadastro = tdbv.tipocadastro
                                                       and tdprbv.cadastrogeral = tdbv.cadastrogeral
                                                       and tdprbv.guiarecolhimento = tdbv.guiarecolhimento
                                                       and tdprbv.subdivida = tdbv.subdivida
                   join tribbloquetodebito bdbv on bdbv.iddebitoparcelareceita = tdprbv.iddebitoparcelareceita
                   join tribbloqueto bbv on bbv.entidade = bdbv.entidade
                                        and bbv.exerciciobloqueto = bdbv.exerciciobloqueto
                                        and bbv.bloqueto = bdbv.bloqueto
                  where tpdobv.idparcelamento = TRIBPARCELAMENTO.idparcelamento
                    and coalesce(bbv.pago, 'N') = 'N'
                    and bbv.datavencimento >= current_date)

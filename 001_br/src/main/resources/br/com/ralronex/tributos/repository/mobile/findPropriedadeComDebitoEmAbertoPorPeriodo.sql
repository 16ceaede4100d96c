select ger.tipocadastro as tipocadastro,
       ger.cadastrogeral as cadastrogeral,
       resp.cnpj_cpf as cpfCnpj,
       resp.nome as nome,
       td.iddebito as idDebito,
       concat(g.descricao, ' ', td.exercicio) as descricao,
       par.parcela as parcela,
       (select coalesce(sum(tdpr.valor + coalesce(tdpr.valorjuros, 0) + coalesce(tdpr.valormulta, 0)
                            + coalesce(tdpr.valorcorrecao, 0) - coalesce(tdpr.valordesconto, 0)), 0)
          from tribdebitoparcelareceita tdpr
         where tdpr.entidade = par.entidade
           and tdpr.exercicio = par.exercicio
           and tdpr.tipocadastro = par.tipocadastro
           and tdpr.cadastrogeral = par.cadastrogeral
           and tdpr.guiarecolhimento = par.guiarecolhimento
           and tdpr.subdivida = par.subdivida
           and tdpr.parcela = par.parcela) as valor,
       par.datavencimento as datavencimento
  from tribcadastrogeral ger
 inner join pessoa pes on (pes.pessoa = ger.pessoa
                           or exists (select 1
                                        from tribrepresentantelegal rlp
                                       where rlp.tribcadastromobiliario_idkey = ger.idkey
                                         and rlp.pessoa = pes.pessoa))
  left join pessoa resp on resp.pessoa = ger.pessoa
 inner join tribdebito td on td.tipocadastro = ger.tipocadastro
                         and td.cadastrogeral = ger.cadastrogeral
 inner join tribdebitoparcela par on par.entidade = td.entidade
                                 and par.exercicio = td.exercicio
                                 and par.tipocadastro = td.tipocadastro
                                 and par.cadastrogeral = td.cadastrogeral
                                 and par.guiarecolhimento = td.guiarecolhimento
                                 and par.subdivida = td.subdivida
 inner join tribsituacaoparcela tsp on tsp.situacaoparcela = par.situacaodebito
 inner join tribtiposituacaoparcela ttsp on ttsp.tiposituacaoparcela = tsp.tiposituacaoparcela
  left join tribguiarecolhimento g on g.entidade = td.entidade
                                  and g.exercicio = td.exercicio
                                  and g.guiarecolhimento = td.guiarecolhimento
 where ger.exclusaologica = 'N'
   and ttsp.tipo = 'A'
   and pes.cnpj_cpf = ?

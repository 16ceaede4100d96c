select cdi.iddebitotributo as iddebitoparcelareceita,
       cdi.valor as valor,
       cdi.valorjuros as valorjuros,
       cdi.valormulta as valormulta,
       cdi.valorcorrecao as valorcorrecao
  from consultadebitoitem cdi
 where cdi.idconsultadebito = :idConsultaDebito
   and cdi.tipocadastro = :tipoCadastro
   and cdi.cadastrogeral = :cadastroGeral
 order by cdi.exercicio, cdi.divida, cdi.subdivida, cdi.parcela, cdi.tributo

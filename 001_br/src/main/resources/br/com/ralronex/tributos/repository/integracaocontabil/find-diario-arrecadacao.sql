select %s
  from loteintegracaocontabil lotecontabil
 inner join loteitemintegracaocontabil itemcontabil on itemcontabil.idlote = lotecontabil.id
  left join tribdebito debito on debito.iddebito = itemcontabil.iddebito
  left join pessoa pessoa on pessoa.pessoa = itemcontabil.pessoa
  left join tribreceita receita on receita.id = itemcontabil.idtributo
  left join tribreceitatipo receitatipo on receitatipo.tiporeceita = receita.tiporeceita
  left join tribtipooperacaotce operacaolote on operacaolote.idtipooperacaotce = itemcontabil.idtipooperacaodeducao
%s
%s

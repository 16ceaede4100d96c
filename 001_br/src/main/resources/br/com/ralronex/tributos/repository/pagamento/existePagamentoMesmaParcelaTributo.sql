select exists (select 1
                 from tribpagamentodebito tpd
                 join tribpagamentobloqueto tpb on tpb.idpagamentobloqueto = tpd.idpagamentobloqueto
                where tpd.iddebitoparcelareceita = :idDebitoParcelaTributo
                  and coalesce(tpd.estorno, false) = false
                  and not (tpb.entidade = :entidade
                           and tpb.exerciciopagamento = :exercicio
                           and tpb.pagamento = :pagamento)) as exist

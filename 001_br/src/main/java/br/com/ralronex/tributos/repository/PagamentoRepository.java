package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.PagamentoId;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Payments. The hand-written queries come from PagamentoRepositoryCustom (PagamentoRepositoryImpl).
 */
public interface PagamentoRepository extends CrudRepository<Pagamento, PagamentoId>, PagamentoRepositoryCustom {

    /**
     * True when the boleto has a payment with at least one debit payment not reversed.
     */
    @Query("select case when count(pb) > 0 then true else false end "
            + "from PagamentoBoleto pb "
            + "join pb.pagamentosDebito pd "
            + "where pb.boleto.id = :idBoleto "
            + "and pd.estorno = false")
    Boolean existePagamentoNaoEstornadoByIdBoleto(@Param("idBoleto") Long idBoleto);

    List<Pagamento> findByLoteId(PagamentoLoteId loteId);
}

/*
 * Lists, for one payment and one cadastro, each tribute line paid through that payment's boletos
 * and the amount of it still open for refund, using a JPQL constructor expression.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCreditoItem;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCreditoItemId;
import br.com.ralronex.tributos.dto.devolucaocredito.DebitoDevolucaoCreditoItemDTO;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DevolucaoCreditoItemRepository extends CrudRepository<DevolucaoCreditoItem, DevolucaoCreditoItemId> {
    /**
     * The balance is coalesce(valorPago,0) - coalesce(valorDevolvido,0): paid 100 and refunded 30
     * gives 70, and a null payment with 10 refunded gives -10. The WHERE on rec.tipoCadastro and
     * rec.cadastroGeral drops rows where rec is null, so the first two outer joins act as inner
     * joins. The Divida join stays outer, so descricao is null when no dívida matches on entity,
     * exercise and code. The selected expressions must match the DTO constructor's parameter order
     * and types.
     */
    @Query(
            "SELECT new br.com.ralronex.tributos.dto.devolucaocredito.DebitoDevolucaoCreditoItemDTO(" +
                    "rec.entidade, " +
                    "rec.exercicio, " +
                    "rec.tipoCadastro, " +
                    "rec.cadastroGeral, " +
                    "rec.divida, " +
                    "rec.subDivida, " +
                    "rec.parcela, " +
                    "rec.tributo, " +
                    "g.descricao, " +
                    "rec.id, " +
                    "b.id.idPagamentoBoleto, " +
                    " (coalesce(b.valorPago,0)-coalesce(b.valorDevolvido,0))) " +
                    "FROM PagamentoBoleto a " +
                    "LEFT OUTER JOIN a.pagamentosDebito b " +
                    "LEFT OUTER JOIN b.id.debitoParcelaTributo rec " +
                    "LEFT OUTER JOIN Divida g ON ( " +
                    "rec.entidade     = g.entidade       AND " +
                    "rec.exercicio    = g.exercicio      AND " +
                    "rec.divida       = g.divida) " +
                    "WHERE a.pagamento.id.entidade               = :entidade " +
                    "AND a.pagamento.id.exercicioPagamento = :exercicioPagamento " +
                    "AND a.pagamento.id.pagamento          = :pagamento " +
                    "AND rec.tipoCadastro                  = :tipoCadastro " +
                    "AND rec.cadastroGeral                 = :cadastroGeral " +
                    "ORDER BY " +
                    "rec.entidade, " +
                    "rec.exercicio, " +
                    "rec.tipoCadastro, " +
                    "rec.cadastroGeral, " +
                    "rec.divida, " +
                    "rec.subDivida, " +
                    "rec.parcela, " +
                    "rec.tributo")
    List<DebitoDevolucaoCreditoItemDTO> getDebitos(
            @Param("entidade") Long entidade,
            @Param("exercicioPagamento") Long exercicioPagamento,
            @Param("pagamento") Long pagamento,
            @Param("tipoCadastro") Long tipoCadastro,
            @Param("cadastroGeral") Long cadastroGeral
    );
}

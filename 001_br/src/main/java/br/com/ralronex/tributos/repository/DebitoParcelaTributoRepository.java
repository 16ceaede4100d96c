/*
 * Spring Data repository for per-tribute installment rows, with the custom fragment
 * DebitoParcelaTributoCustomRepository merged into the same bean.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DebitoParcelaTributoRepository extends CrudRepository<DebitoParcelaTributo, Long>, DebitoParcelaTributoCustomRepository {

    /**
     * Derived path: the installment's debt id, plus an exact match on the tributo string.
     */
    List<DebitoParcelaTributo> findByDebitoParcelaDebitoIdAndTributo(Long debitoId, String tributoSiatu);

    /**
     * The inner join with CancelamentoDebitoItem drops rows that have no cancellation item. The
     * positional ?1 to ?8 follow the method's parameter order. Several cancellation items for one
     * row would return more than one result and make the Optional lookup throw.
     */
    @Query("select dpt "
            + "from DebitoParcelaTributo dpt "
            + " inner join CancelamentoDebitoItem cdi on cdi.id.debitoParcelaTributo.id = dpt.id "
            + " where dpt.entidade = ?1 "
            + " and dpt.exercicio = ?2 "
            + " and dpt.tipoCadastro = ?3 "
            + " and dpt.cadastroGeral = ?4 "
            + " and dpt.divida = ?5 "
            + " and dpt.subDivida = ?6 "
            + " and dpt.parcela = ?7 "
            + " and dpt.tributo = ?8")
    Optional<DebitoParcelaTributo> getDebitoParcelaComCancelamento(Long entidade, Long exercicio, Long tipoCadastro, Long cadastroGeral, Long divida, Long subDivida, Long parcela, String tributo);
}

package br.com.ralronex.tributos.repository.integracaocontabil;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.integracaocontabil.IntegracaoPatrimonial;
import br.com.ralronex.tributos.domain.integracaocontabil.IntegracaoPatrimonialPorTipoMovimentoDTO;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Patrimonial integration batches, one per entidade and movement day. The movement and total
 * queries come from IntegracaoPatrimonialCustomRepository.
 */
public interface IntegracaoPatrimonialRepository extends CrudRepository<IntegracaoPatrimonial, Long>,
        IntegracaoPatrimonialCustomRepository {

    /**
     * Null when the day has no batch yet.
     */
    IntegracaoPatrimonial findByEntidadeAndDataMovimento(Long entidade, LocalDate dataMovimento);

    /**
     * The batch's item values summed by movement type.
     */
    @Query("select new br.com.ralronex.tributos.domain.integracaocontabil.IntegracaoPatrimonialPorTipoMovimentoDTO("
            + "item.tipoMovimento, sum(item.valor)) "
            + "from IntegracaoPatrimonial ip "
            + "join ip.itens item "
            + "where ip.id = :id "
            + "group by item.tipoMovimento")
    List<IntegracaoPatrimonialPorTipoMovimentoDTO> findTotaisPorTipoMovimentoAndId(@Param("id") Long id);
}

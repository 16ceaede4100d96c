/*
 * Repository for ProtestoRemessaItem: items of a remessa, the latest item of a protesto, and the
 * highest sequence used within a remessa.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessa;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessaItem;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ProtestoRemessaItemRepository extends CrudRepository<ProtestoRemessaItem, Long>{

    List<ProtestoRemessaItem> findByProtestoRemessa(ProtestoRemessa remessa);

    /**
     * "Latest" means highest id; the Optional is empty when the protesto has no items.
     */
    Optional<ProtestoRemessaItem> findFirstByProtestoOrderByIdDesc(Protesto protesto);

    /**
     * max returns null for a remessa with no items, so callers must handle null before computing
     * the next sequence.
     */
    @Query("select max(sequencia) from ProtestoRemessaItem where entidade = :entidade and exercicio = :exercicio and remessa = :remessa")
    Long findLastSequence(Long entidade, Long exercicio, Long remessa);
}

/*
 * Reads items of a petição batch, with filtering by JPA specifications and one query for the items
 * whose documents still count.
 */
package br.com.ralronex.tributos.repository.documento.peticao;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.documento.peticao.LotePeticaoItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The inner join on documento drops items with no document, and cancelado = false also drops those
 * whose flag is null; results come in id order.
 */
public interface LotePeticaoItemRepository extends CrudRepository<LotePeticaoItem, Long>,
        JpaSpecificationExecutor<LotePeticaoItem> {

    /**
     * Items of the lote whose petição was generated and is not cancelled.
     */
    @Query("select item from LotePeticaoItem item "
            + "join item.documento documento "
            + "where item.lote.id = :idLotePeticao "
            + "and documento.cancelado = false "
            + "order by item.id")
    List<LotePeticaoItem> getItensValidos(@Param("idLotePeticao") Long idLotePeticao);
}

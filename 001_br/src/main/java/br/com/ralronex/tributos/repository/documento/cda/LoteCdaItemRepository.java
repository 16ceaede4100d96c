package br.com.ralronex.tributos.repository.documento.cda;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItem;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemPessoa;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LoteCdaItemRepository extends CrudRepository<LoteCdaItem, Long>, JpaSpecificationExecutor<LoteCdaItem> {

    /**
     * The sequence the next item of the lote takes: one above the highest, 1 for an empty lote.
     */
    @Query("select coalesce(max(item.sequencia), 0) + 1 from LoteCdaItem item where item.lote.id = :idLote")
    Long getNextItemSequenceByLoteId(@Param("idLote") Long idLote);

    /**
     * Items of the lote holding a detail of a parcel of the débito, in sequence order.
     */
    @Query("select distinct item from LoteCdaItem item "
            + "join item.itemDetalhes detalhe "
            + "join detalhe.parcelaTributo parcelaTributo "
            + "join parcelaTributo.debitoParcela debitoParcela "
            + "where item.lote.id = :idLote and debitoParcela.debito.id = :idDebito "
            + "order by item.sequencia")
    List<LoteCdaItem> findByIdLoteAndIdDebito(@Param("idLote") Long idLote, @Param("idDebito") Long idDebito);

    /**
     * Items of the lote for the cadastro geral (by its id), in sequence order.
     */
    @Query("select item from LoteCdaItem item "
            + "where item.lote.id = :idLote and item.cadastroGeral.id = :idCadastroGeral "
            + "order by item.sequencia")
    List<LoteCdaItem> findByIdLoteAndIdCadastroGeral(@Param("idLote") Long idLote,
                                                     @Param("idCadastroGeral") Long idCadastroGeral);

    /**
     * The contributors of every item of the lote.
     */
    @Query("select pessoa from LoteCdaItemPessoa pessoa where pessoa.loteItem.lote.id = :idLote order by pessoa.id")
    List<LoteCdaItemPessoa> findPessoasByLoteId(@Param("idLote") Long idLote);
}

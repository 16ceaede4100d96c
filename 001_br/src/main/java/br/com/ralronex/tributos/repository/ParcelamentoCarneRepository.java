/*
 * Repository for ParcelamentoCarne keyed by String, with one query that finds carnês by chave and
 * parcel range.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.ParcelamentoCarne;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Both bounds must match exactly. For example, a carnê stored for parcels 1 to 12 is not returned
 * when the call asks for 1 to 6, and an empty list means no such carnê exists.
 */
public interface ParcelamentoCarneRepository extends CrudRepository<ParcelamentoCarne, String> {

    /**
     * Carnês generated for the same key of parcelamentos and the same range of parcels.
     */
    @Query("select pc from ParcelamentoCarne pc "
            + "where pc.chave = :chave "
            + "and pc.primeiraParcela = :parcelaInicial "
            + "and pc.ultimaParcela = :parcelaFinal")
    List<ParcelamentoCarne> getByChaveAndParcela(@Param("chave") String chave,
                                                 @Param("parcelaInicial") Long parcelaInicial,
                                                 @Param("parcelaFinal") Long parcelaFinal);
}

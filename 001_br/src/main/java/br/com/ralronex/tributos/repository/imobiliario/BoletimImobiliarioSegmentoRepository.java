/*
 * Reads and removes the BoletimImobiliarioSegmento rows that belong to one segment id.
 */
package br.com.ralronex.tributos.repository.imobiliario;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.imobiliario.BoletimImobiliarioSegmento;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface BoletimImobiliarioSegmentoRepository extends CrudRepository<BoletimImobiliarioSegmento, Long> {

    List<BoletimImobiliarioSegmento> findByIdImobiliarioSegmento(Long idImobiliarioSegmento);

    /**
     * Derived deletes load each match and then remove it, which needs a transaction; this opens
     * one when the caller has none.
     */
    @Transactional
    void deleteByIdImobiliarioSegmento(Long idImobiliarioSegmento);
}

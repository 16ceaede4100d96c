/*
 * Provides CRUD operations for EstornoParcelamento entities keyed by Long, plus a listing of the
 * rows linked to a given idParcelamento.
 */
package br.com.ralronex.tributos.repository.parcelamento;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.parcelamento.EstornoParcelamento;

import java.util.List;

public interface EstornoParcelamentoRepository extends CrudRepository<EstornoParcelamento, Long> {

    List<EstornoParcelamento> findByIdParcelamento(Long idParcelamento);

}

/*
 * Provides the shared CRUD operations for AtualizacaoMonetaria entities keyed by Long, with no
 * added queries.
 */
package br.com.ralronex.tributos.repository.parcelamento;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.parcelamento.AtualizacaoMonetaria;

public interface AtualizacaoMonetariaRepository extends CrudRepository<AtualizacaoMonetaria, Long> {

}

/*
 * Data access for CalculoGeracaoLote by Long id, adding the print-lot item selection of the custom
 * interface.
 */
package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.calculo.domain.CalculoGeracaoLote;

public interface CalculoGeracaoLoteRepository extends CrudRepository<CalculoGeracaoLote, Long>,
        CalculoGeracaoLoteRepositoryCustom {
}

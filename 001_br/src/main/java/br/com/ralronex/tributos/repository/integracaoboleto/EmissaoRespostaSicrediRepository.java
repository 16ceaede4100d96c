/*
 * Persistence access to EmissaoRespostaSicredi records by Long id, with only the inherited
 * CrudRepository operations.
 */
package br.com.ralronex.tributos.repository.integracaoboleto;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.integracaoboleto.EmissaoRespostaSicredi;

public interface EmissaoRespostaSicrediRepository extends CrudRepository<EmissaoRespostaSicredi, Long> {
}

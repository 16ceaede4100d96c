/*
 * Persistence access to ErroRegistroSicredi records by Long id, with only the inherited
 * CrudRepository operations.
 */
package br.com.ralronex.tributos.repository.integracaoboleto;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.integracaoboleto.ErroRegistroSicredi;

public interface ErroRegistroSicrediRepository extends CrudRepository<ErroRegistroSicredi, Long> {
}

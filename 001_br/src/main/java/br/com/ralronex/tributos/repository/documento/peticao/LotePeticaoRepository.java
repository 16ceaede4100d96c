/*
 * Persistence access to LotePeticao batches by Long id, with inherited operations only.
 */
package br.com.ralronex.tributos.repository.documento.peticao;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.documento.peticao.LotePeticao;

public interface LotePeticaoRepository extends CrudRepository<LotePeticao, Long> {
}

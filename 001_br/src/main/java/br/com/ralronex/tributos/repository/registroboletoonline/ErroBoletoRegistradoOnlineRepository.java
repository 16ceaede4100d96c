/*
 * Persistence access to ErroBoletoRegistroOnline records by Long id, offering only the inherited
 * CrudRepository operations.
 */
package br.com.ralronex.tributos.repository.registroboletoonline;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.registroboletoonline.ErroBoletoRegistroOnline;

public interface ErroBoletoRegistradoOnlineRepository extends CrudRepository<ErroBoletoRegistroOnline, Long> {
}

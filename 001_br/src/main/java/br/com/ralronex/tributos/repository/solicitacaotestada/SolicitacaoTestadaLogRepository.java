/*
 * Persistence access for SolicitacaoTestadaLog records keyed by Long, through the shared
 * CrudRepository contract.
 */
package br.com.ralronex.tributos.repository.solicitacaotestada;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.solicitacaotestada.SolicitacaoTestadaLog;

public interface SolicitacaoTestadaLogRepository extends CrudRepository<SolicitacaoTestadaLog, Long> {
}

/*
 * Persistence access to ErrosImportacaoSIMAM records by Long id, with inherited operations only.
 */
package br.com.ralronex.tributos.repository.simam;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;

public interface ErrosImportacaoSIMAMRepository extends CrudRepository<ErrosImportacaoSIMAM, Long> {
}

// Stands in for the maker's framework (br.com.ralronex.core): the service that knows the principal entity.
package br.com.ralronex.core.common.service;

import br.com.ralronex.core.common.dto.EntidadeInfo;

public interface EntidadeService {

    EntidadeInfo findEntidadePrincipal();
}

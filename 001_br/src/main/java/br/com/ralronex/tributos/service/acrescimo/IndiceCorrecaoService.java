/*
 * Persists correction indexes through the generic CRUD service and overrides its beforeSave hook
 * so that the entity's setVinculoValor runs before saving; the authentication argument is not
 * used.
 */
package br.com.ralronex.tributos.service.acrescimo;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.acrescimo.IndiceCorrecao;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class IndiceCorrecaoService extends CrudService<IndiceCorrecao, Long> {

	@Override
	protected void beforeSave(IndiceCorrecao entity, Authentication authentication) {
		entity.setVinculoValor();
	}

}

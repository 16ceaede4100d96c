package br.com.ralronex.tributos.repository.mobiliario;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioCnae;

/**
 * The CNAEs of business cadastros (TRIBMOBILIARIOCNAE).
 */
public interface MobiliarioCnaeRepository extends CrudRepository<CadastroMobiliarioCnae, Long> {
}

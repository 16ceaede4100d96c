/*
 * Read-only Spring Data repository for ItemIntegracaoPatrimonial keyed by Long, declaring no
 * queries of its own.
 */
package br.com.ralronex.tributos.repository.integracaocontabil;

import br.com.ralronex.core.repository.support.ReadOnlyRepository;
import br.com.ralronex.tributos.domain.integracaocontabil.ItemIntegracaoPatrimonial;

public interface ItemIntegracaoPatrimonialRepository extends ReadOnlyRepository<ItemIntegracaoPatrimonial, Long> {
}

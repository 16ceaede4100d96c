/*
 * Persistence access to BaixaSaneparItem records by Long id, with inherited operations only.
 */
package br.com.ralronex.tributos.repository.sanepar;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.sanepar.BaixaSaneparItem;

public interface BaixaSaneparItemRepository extends CrudRepository<BaixaSaneparItem, Long> {
}

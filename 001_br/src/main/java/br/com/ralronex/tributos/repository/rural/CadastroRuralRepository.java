/*
 * Spring Data repository for CadastroRural entities keyed by Long, with a derived lookup by the
 * cadastroGeral value that returns an Optional.
 */
package br.com.ralronex.tributos.repository.rural;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.rural.CadastroRural;

import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public interface CadastroRuralRepository extends CrudRepository<CadastroRural, Long> {
	Optional<CadastroRural> findByCadastroGeral(final Long cadastroGeral);
}

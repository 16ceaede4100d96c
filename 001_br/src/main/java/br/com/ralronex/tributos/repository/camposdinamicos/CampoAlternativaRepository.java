/*
 * Declares the repository for Alternativa entities keyed by Long, adding no query methods beyond
 * the inherited CrudRepository.
 */
package br.com.ralronex.tributos.repository.camposdinamicos;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.camposdinamicos.Alternativa;

import org.springframework.stereotype.Repository;

@Repository
public interface CampoAlternativaRepository extends CrudRepository<Alternativa, Long> {

}

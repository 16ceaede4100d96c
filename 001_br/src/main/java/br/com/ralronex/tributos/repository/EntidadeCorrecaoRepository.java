/*
 * EntidadeCorrecao entities under the composite key EntidadeCorrecaoId. Besides CRUD, the
 * repository accepts JPA Specifications for filtered queries.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.EntidadeCorrecao;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoId;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface EntidadeCorrecaoRepository extends CrudRepository<EntidadeCorrecao, EntidadeCorrecaoId>,
        JpaSpecificationExecutor<EntidadeCorrecao> {
}

/*
 * Finds Convenio records by entity, agreement number and bank, and lists an entity's agreements
 * whose descricao matches a search text.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.dto.ConvenioDTO;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ConvenioRepository extends CrudRepository<Convenio, Long> {

	/**
	 * Derived query on entidade, numeroConvenio and the bank's id. It returns null when nothing
	 * matches.
	 */
	Convenio findByEntidadeAndNumeroConvenioAndBancoId(
			@Param("entidade")Long entidade,
            @Param("numeroConvenio") String convenio,
            @Param("idBanco") Long banco);

	/**
	 * Case-insensitive substring search: both sides are lowered and the text is wrapped in '%'.
	 * Rows are projected straight into ConvenioDTO through the constructor expression.
	 */
	@Query("select new br.com.ralronex.tributos.dto.ConvenioDTO(c.id, c.entidade, c.convenio, c.descricao) "
				+ "from Convenio c "
				+ "where c.entidade = :entidade "
				+ "and lower (c.descricao) like lower (concat('%',:descricao,'%'))")
	List<ConvenioDTO> findByEntidadeAndDescricao(
			@Param("entidade") Long entidade,
			@Param("descricao") String descricao);
}

/*
 * Repository for CadastroGeral observations keyed by CadastroGeralObservacaoId, with one query
 * giving the highest sequence already used for a register.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.CadastroGeralObservacao;
import br.com.ralronex.tributos.domain.CadastroGeralObservacaoId;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CadastroGeralObservacaoRepository extends CrudRepository<CadastroGeralObservacao, CadastroGeralObservacaoId> {
	
	/**
	 * coalesce turns the null max of an empty set into 0, so a register with no observations
	 * yields 0 instead of null. Adding one to the result gives the next sequence number.
	 */
	@Query("select coalesce(max(o.id.sequencia), 0) " +
			" from CadastroGeralObservacao o " +
			" where o.id.tipoCadastro = :tipoCadastro " +
			" and o.id.cadastroGeral = :cadastroGeral ")
	Long findLastSequencia(@Param("tipoCadastro") Long tipoCadastro, @Param("cadastroGeral") Long cadastroGeral);

}

/*
 * Spring Data repository for MotivoDeducao entities: a derived lookup by exact description, a
 * native check of whether a reason is already used in movement details, a paged DTO search scoped
 * by entity and fiscal year, and a description search limited to a list of TipoOperacaoTce ids.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.dto.MotivoDeducaoDTO;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MotivoDeducaoRepository extends CrudRepository<MotivoDeducao, Long> {

	MotivoDeducao findByDescricao(String descricao);
	
	/**
	 * The CASE yields the string 'true' when the reason with this id has at least one
	 * TRIBMOVIMENTACAODETALHE row with the same entity, year and reason, and 'false' otherwise;
	 * the value is then mapped to the Boolean result.
	 */
	@Query(value = "SELECT CASE WHEN COUNT(A.MOTIVODESCONTO) > 0 THEN 'true' ELSE 'false' END AS VALIDAMOTIVO FROM TRIBMOTIVODESCONTO A " + 
				   "WHERE A.MOTIVODESCONTO = ?1 AND EXISTS (SELECT 1 FROM TRIBMOVIMENTACAODETALHE B WHERE A.ENTIDADE = B.ENTIDADE AND A.EXERCICIO = B.EXERCICIO AND A.MOTIVODESCONTO = B.MOTIVODESCONTO)", nativeQuery = true)
	Boolean existsMotivoMovimentacao(Long motivoDesconto);
	
	/**
	 * Case-insensitive substring match on the description, so "isen" matches "Isenção Parcial";
	 * results are projected straight into DTOs.
	 */
	@Query("select new br.com.ralronex.tributos.dto.MotivoDeducaoDTO(md.id, md.entidade, md.descricao, md.exercicio, md.tipoDeducao) "
			+ "from MotivoDeducao md "
			+ "where md.exercicio = :exercicio "
			+ "and md.entidade = :entidade "
			+ "and lower (md.descricao) like lower (concat('%',:descricao,'%'))")
	Page<MotivoDeducaoDTO> findByEntidadeExercicioAndDescricao(@Param("exercicio") Long exercicio,
			@Param("entidade") Long entidade,
			@Param("descricao") String descricao,
			Pageable pageable);
		
	/**
	 * Unlike the paged search, this one is not scoped by entity or year; only reasons whose
	 * tipoOperacaoTce id is in the given list are kept.
	 */
	@Query("""
			SELECT md 
			FROM MotivoDeducao md 
			WHERE LOWER(md.descricao) LIKE CONCAT('%', LOWER(:descricao), '%') 
			  AND md.tipoOperacaoTce 
			      IN ( SELECT tot 
			                FROM TipoOperacaoTce tot 
			                WHERE tot.id IN :tipoOperacaoTce )
			""")
	List<MotivoDeducao> findByDescricaoAndTipoOperacaoTce(@Param("descricao") String descricao, @Param("tipoOperacaoTce") List<Long> tipoOperacaoTce);
		

}

/*
 * Repository for Caucao entities: lookups by alvará number or by entity and number, the next
 * number to assign, and the cauções linked to a register.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Caucao;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CaucaoRepository extends CrudRepository<Caucao, Long> {
    
	Caucao findByNumeroAlvara(String numeroAlvara);
	
	Caucao findByEntidadeIdAndCaucao(Long entidadeId, Long caucao);
	

	/**
	 * Next caucao number for an entity: max plus one, or 1 when the entity has none yet.
	 */
	@Query("SELECT coalesce(max(c.caucao),0) + 1 FROM Caucao c WHERE c.entidade.id = :entidade")
	Long findMaxCaucaoByEntidadeId(@Param("entidade") Long entidadeId);


	/**
	 * Reaches Caucao through CadastroImobiliarioCaucao rows that point to the given register id.
	 */
	@Query("select c from Caucao c join CadastroImobiliarioCaucao cic on c.id = cic.caucao.id where cic.cadastroGeral.id = :idCadastro")
	List<Caucao> findByIdCadastro(Long idCadastro);
}

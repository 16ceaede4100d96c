/*
 * Repository for Pessoa: derived lookups by cnpjCpf with an inactive flag and by idUnico, plus
 * fetching the person linked to a ComunicadoCadastro row.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Pessoa;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PessoaRepository extends CrudRepository<Pessoa, Long> {
	/**
	 * Returns a list because several people can share a cnpjCpf with the same inactive flag.
	 */
	List<Pessoa> findByCnpjCpfAndInativo(String cnpjCpf, Boolean inativo);

	Optional<Pessoa> findByIdUnico(Long idUnico);
	
	/**
	 * The ComunicadoCadastro row is picked by the comunicado key (entity, year, id) and its
	 * sequencia; the result is a single Pessoa, or null when none matches.
	 */
	@Query("select cc.pessoa "
			+ "from ComunicadoCadastro cc "
			+ "where cc.id.comunicado.id.entidade = :entidade "
			+ "and cc.id.comunicado.id.exercicio = :exercicio "
			+ "and cc.id.comunicado.id.idComunicado = :idcomunicado "
			+ "and cc.id.sequencia = :sequencia ")
	Pessoa findPessoaByComunicadoCadastro(@Param("entidade") Long entidade, @Param("exercicio") Long exercicio, @Param("idcomunicado") Long idComunicado, @Param("sequencia") Long sequencia);
}

/*
 * Queries CadastroGeral registers by type and number, by the owning person's CPF/CNPJ or person
 * id, and lists a register's proprietarios. Most lookups skip rows flagged with exclusaoLogica.
 * The raw SQL check of overdue debts runs against the TRIB tables directly. Extra operations come
 * from CadastroGeralCustomRepository.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.CadastroGeralResumidoDTO;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CadastroGeralRepository extends CrudRepository<CadastroGeral, Long>, CadastroGeralCustomRepository {
	
	/**
	 * No exclusaoLogica condition here, so a logically excluded register still counts as existing.
	 */
	Boolean existsByTipoCadastroAndCadastroGeral(TipoCadastro tipoCadastro, Long cadastroGeral);

	/**
	 * Matches through the pessoa association's cnpjCpf and skips logically excluded registers. The
	 * result is an empty list when none match.
	 */
	List<CadastroGeral> findByPessoaCnpjCpfAndExclusaoLogicaFalse(String CnpjCpf);

	/**
	 * Empty Optional when the register does not exist or is logically excluded.
	 */
	Optional<CadastroGeral> findOneByTipoCadastroAndCadastroGeralAndExclusaoLogicaFalse(TipoCadastro tipoCadastro, Long cadastroGeral);
	
	/**
	 * Returns the proprietarios collection of the register with this id. The list is empty when
	 * the id is unknown or the register is logically excluded.
	 */
	@Query("select cg.proprietarios from CadastroGeral cg where cg.id = :id and cg.exclusaoLogica = false ")
	List<Proprietario> findProprietariosById(@Param("id") Long id);

	/**
	 * Lists a person's non-excluded registers of one type, sorted by cadastroGeral ascending.
	 */
	List<CadastroGeral> findByPessoaIdAndTipoCadastroAndExclusaoLogicaFalseOrderByCadastroGeralAsc(Long pessoaId, TipoCadastro tipoCadastro);
	
	/**
	 * Yields true when the register has any constituted debt (CONSTITUIDO = 'S') with a parcel
	 * whose situation type is 1 and whose due date is before today. The CASE returns the text
	 * 'true'/'false', which is converted to Boolean. If the idkey is unknown or the register is
	 * logically excluded, no row comes back and the result is null.
	 */
	@Query(value = "SELECT CASE WHEN EXISTS(SELECT 1 " +
			"                         FROM TRIBDEBITO DEB " +
			"                         INNER JOIN TRIBDEBITOPARCELA PAR ON DEB.ENTIDADE = PAR.ENTIDADE " +
			"                                                         AND DEB.EXERCICIO = PAR.EXERCICIO " +
			"                                                         AND DEB.TIPOCADASTRO = PAR.TIPOCADASTRO " +
			"                                                         AND DEB.CADASTROGERAL = PAR.CADASTROGERAL " +
			"                                                         AND DEB.GUIARECOLHIMENTO = PAR.GUIARECOLHIMENTO " +
			"                                                         AND DEB.SUBDIVIDA = PAR.SUBDIVIDA " +
			"                         INNER JOIN TRIBSITUACAOPARCELA SIT ON PAR.SITUACAODEBITO = SIT.SITUACAOPARCELA " +
			"                         INNER JOIN TRIBTIPOSITUACAOPARCELA TIP ON SIT.SITUACAOPARCELA = TIP.TIPOSITUACAOPARCELA " +
			"                         WHERE DEB.TIPOCADASTRO = CG.TIPOCADASTRO " +
			"                           AND DEB.CADASTROGERAL = CG.CADASTROGERAL " +
			"                           AND DEB.CONSTITUIDO = 'S' " +
			"                           AND TIP.TIPOSITUACAOPARCELA = 1 " +
			"                           AND PAR.DATAVENCIMENTO < CURRENT_DATE " +
			"        ) THEN 'true' ELSE 'false' END AS VENCIDO " +
			"FROM TRIBCADASTROGERAL CG " +
			" WHERE CG.EXCLUSAOLOGICA = 'N' " +
			"AND CG.IDKEY = :idCadastro ", nativeQuery = true)
	 Boolean hasDebitoVencido(@Param("idCadastro") Long idCadastro);


	/**
	 * Tests whether the person with this CPF/CNPJ already has a non-excluded register of the given
	 * type.
	 */
	Boolean existsByTipoCadastroAndPessoaCnpjCpfAndExclusaoLogicaFalse(TipoCadastro tipoCadastro, String cnpjCpf);

	/**
	 * Self-join through Pessoa: from one non-excluded register, it lists the (tipoCadastro,
	 * cadastroGeral) of every register of the same person, the starting one included. Example: a
	 * person owning registers A and B, queried by A, yields A and B. The joined cgp rows are not
	 * filtered by exclusaoLogica.
	 */
	@Query("select new br.com.ralronex.tributos.dto.CadastroGeralResumidoDTO(cgp.tipoCadastro, cgp.cadastroGeral) " +
			"from CadastroGeral cg " +
			" join Pessoa p on cg.pessoa = p.id " +
			" join CadastroGeral cgp on cgp.pessoa = p.id " +
			" where cg.tipoCadastro = :tipoCadastro and cg.cadastroGeral = :cadastroGeral and cg.exclusaoLogica = false")
	List<CadastroGeralResumidoDTO> findCadastrosPessoa(@Param("tipoCadastro") TipoCadastro tipoCadastro, @Param("cadastroGeral") Long cadastroGeral);
}

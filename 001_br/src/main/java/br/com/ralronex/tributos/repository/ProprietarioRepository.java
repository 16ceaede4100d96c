/*
 * Repository for Proprietario that serves two person-centred searches. The first is a paged JPQL
 * text search that returns AtendimentoPessoaDTO rows, each with a count of linked CadastroGeral
 * records and the phones of the person's selected contact. The second is a native query that
 * streams the registrations owned through TRIBPROPRIETARIO by the holder of a given CNPJ/CPF.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.dto.AtendimentoPessoaDTO;
import br.com.ralronex.tributos.repository.projections.CadastroGeralResponsavelProjection;

import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProprietarioRepository extends CrudRepository<Proprietario, Long> {
  
  /**
   * A registration counts if the person owns it through Proprietario or is its direct pessoa;
   * count(distinct cg.id) counts each one once. Because the join to CadastroGeral is inner, people
   * without a non-deleted registration are excluded. The caller supplies the wildcards and case:
   * only nome is uppercased, so "%123%" matches cnpjCpf or an id such as 1234 unchanged. A person
   * without contacts is kept through cp.codigo IS NULL, but one whose contacts all differ from
   * sequenciaContato is not returned.
   */
  @Query("SELECT  new br.com.ralronex.tributos.dto.AtendimentoPessoaDTO("
      + "       pessoa.id as codigoPessoa, "
      + "       pessoa.tipoPessoa as tipoPessoa, "
      + "       pessoa.nome as nome, "
      + "       pessoa.cnpjCpf as cnpjCpf, "
      + "       count(distinct cg.id) as quantidadeCadastros, "
      + "       cp.id as contatoId, "
      + "       cp.codigo as contatoCodigo, "
      + "       cp.telefoneCelular as telefoneCelular, "
      + "       cp.telefoneResidencial as telefoneResidencial, "
      + "       cp.telefoneComercial as telefoneComercial "
      + " ) "
      + " FROM Pessoa pessoa"
      + " left outer join Proprietario prop on prop.pessoa.id = pessoa.id"
      + " join CadastroGeral cg on cg.id = prop.cadastroGeral.id or cg.pessoa.id = pessoa.id "
      + " left join pessoa.contatos cp"
      + " WHERE (pessoa.cnpjCpf like :search OR UPPER(pessoa.nome) LIKE :search OR CAST(pessoa.id AS string) LIKE :search ) "
      + " and cg.exclusaoLogica = false"
      + " and (cp.codigo = pessoa.sequenciaContato OR cp.codigo IS NULL)"
      + " GROUP BY pessoa.id, pessoa.tipoPessoa, pessoa.nome, pessoa.cnpjCpf, cp.id, cp.codigo, "
      + "          cp.telefoneCelular, cp.telefoneResidencial, cp.telefoneComercial")
  Page<AtendimentoPessoaDTO> findPessoa(@Param("search")String search, Pageable pageable);

  /**
   * Only links through TRIBPROPRIETARIO with a matching TRIBVINCULO row and a registration not
   * logically deleted (EXCLUSAOLOGICA = 'N') are returned, each tagged with the constant
   * tipoVinculo 'PR'. As with any Spring Data Stream result, it must be read within a transaction
   * and closed.
   */
  @Query(value = 
      "SELECT "
      + "    CG.CADASTROGERAL as cadastroGeral, "
      + "    CG.IDCADASTROGERALISS as idCadastroGeralIss, "
      + "    P.PESSOA as pessoa, "
      + "    CG.TIPOCADASTRO as tipoCadastro,  "
      + "    CAST('PR' AS VARCHAR(2)) AS tipoVinculo "
      + " FROM PESSOA P "
      + " JOIN TRIBPROPRIETARIO PP ON "
      + "     P.PESSOA = PP.PESSOA "
      + " JOIN TRIBCADASTROGERAL CG ON "
      + "     PP.TIPOCADASTRO = CG.TIPOCADASTRO "
      + "     AND PP.CADASTROGERAL = CG.CADASTROGERAL "
      + " JOIN TRIBVINCULO V ON "
      + "     PP.VINCULO = V.VINCULO "
      + " WHERE P.CNPJ_CPF = ?1 "
      + "     AND CG.EXCLUSAOLOGICA = 'N' ",
      nativeQuery = true)
  Stream<CadastroGeralResponsavelProjection> findResponsavel(String cnpjCpf);
}

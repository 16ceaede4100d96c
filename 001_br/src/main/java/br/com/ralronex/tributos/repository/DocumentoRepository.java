/*
 * Spring Data repository for Documento entities that mixes derived finders, JPQL queries and one
 * native delete. It finds single documents by composite key or validation code and lists a
 * registration's current web-printable documents. It answers existence checks by number and
 * exercise or by registration, and removes the petition link rows tied to a certificate id.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.repository.projections.DocumentoProjection;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentoRepository extends CrudRepository<Documento, Long>, JpaSpecificationExecutor<Documento> {

    /**
     * Derived query that walks entidadeTributacao to its entidade id and exercicio, then matches
     * tipoDocumento and documento; it returns null when nothing matches and fails when more than
     * one row matches.
     */
    Documento findByEntidadeTributacaoEntidadeIdAndEntidadeTributacaoExercicioAndTipoDocumentoAndDocumento(Long entidade,
                                                                                                           Long exercicio,
                                                                                                           Long tipoDocumento,
                                                                                                           Long documento);

    Documento findByCodigoValidacao(String codigoValidacao);

    /**
     * Keeps only documents whose type allows web printing and whose validity is on or after
     * dataHoje (inclusive), newest issue first; the caller supplies the date, so tests can pin it.
     */
    @Query(value = "select doc from Documento doc where doc.cadastroGeral = :cadastroGeral and doc.documentoTipo.impressaoWeb is true and doc.dataValidade >= :dataHoje order by doc.dataEmissao desc")
    List<DocumentoProjection> findByCadastroGeral(@Param("cadastroGeral") CadastroGeral cadastroGeral, @Param("dataHoje") LocalDate dataHoje);

    /**
     * The type is a fixed literal code in the query; the count is turned into the string 'true' or
     * 'false', which is converted to the declared Boolean return.
     */
    @Query(value = "select case when count(doc.id) > 0 then 'true' else 'false' end from Documento doc where doc.documentoTipo = 26 and doc.documento = :numero and doc.exercicio = :exercicio")
    Boolean existsDocumentoCDAByNumeroAndExercicio(@Param("numero") Long numero, @Param("exercicio") Long exercicio);

    /**
     * Native SQL delete that runs outside the persistence context, so it needs an active
     * transaction and already loaded entities are not refreshed; an id with no rows deletes
     * nothing without error.
     */
    @Modifying
    @Query(value = "delete from tribdocumentopeticaocda where idcertidaodividaativa= :id", nativeQuery = true)
    void removeDividaAtivaPeticao(@Param("id") Long id);

    /**
     * Empty Optional when no document matches; a second match for the same number and exercise
     * makes the call fail rather than pick one.
     */
    @Query(value = "select doc from Documento doc where doc.documentoTipo = 27 and doc.documento = :numero and doc.exercicio = :exercicio")
    Optional<Documento> findPeticaoByNumeroExercicio(@Param("numero") Long numero, @Param("exercicio") Long exercicio);

    /**
     * Only non-cancelled documents count, and cadastroGeral is compared with the code column of
     * the joined registration, not with its entity id.
     */
    @Query("select case when count(*) > 0 then 'true' else 'false' end from Documento doc inner join doc.cadastroGeral cg" +
            " where doc.documentoTipo = 27" +
            " and doc.cancelado = false" +
            " and doc.tipoCadastro = :tipoCadastro" +
            " and cg.cadastroGeral = :cadastroGeral")
    Boolean existsDocumentoPeticaoAtivoByTipoCadastroAndCadastroGeral(@Param("tipoCadastro") TipoCadastro tipoCadastro, @Param("cadastroGeral") Long cadastroGeral);
}

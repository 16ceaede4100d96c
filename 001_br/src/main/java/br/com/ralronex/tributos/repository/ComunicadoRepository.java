/*
 * Updates a Comunicado's status and address-validation flag in place with bulk JPQL, and checks
 * whether all of its cadastro notifications have passed address validation. Each Comunicado is
 * addressed by the composite id entidade, exercicio and idComunicado.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.ComunicadoId;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ComunicadoRepository extends CrudRepository<Comunicado, ComunicadoId> {

	@Modifying
	@Query("update Comunicado c set c.situacao=br.com.ralronex.tributos.dto.SituacaoComunicado.CANCELADO "
			+ "where c.id.entidade =:entidade and c.id.exercicio =:exercicio and c.id.idComunicado =:idComunicado")
	void updateComunicadoSituacaoCancelado(@Param("entidade") Long entidade, @Param("exercicio") Long exercicio, @Param("idComunicado") Long idComunicado);

	/**
	 * Same bulk-update pattern, writing enderecoValidado for a single Comunicado.
	 */
	@Modifying
    @Query("update Comunicado c set c.enderecoValidado = :valido where c.id.entidade = :entidade and c.id.exercicio = :exercicio " +
            "and c.id.idComunicado = :idcomunicado")
    void setValidacaoComunicado(
            @Param("entidade") Long entidade,
            @Param("exercicio") Long exercicio,
            @Param("idcomunicado") Long idComunicado,
            @Param("valido") Boolean valido);

    /**
     * Counts notifications of this Comunicado that are PROBLEMA_NO_ENDERECO or have no situacao,
     * and returns true only when that count is zero. A Comunicado with no ComunicadoCadastro rows
     * therefore also returns true.
     */
    @Query("select CASE when count(*) > 0 THEN false ELSE true end from ComunicadoCadastro cc " +
            "where cc.id.comunicado.id.entidade = :entidade and cc.id.comunicado.id.exercicio = :exercicio " +
            "and cc.id.comunicado.id.idComunicado = :idcomunicado " +
            "and (cc.situacao in (br.com.ralronex.tributos.dto.SituacaoComunicadoCadastro.PROBLEMA_NO_ENDERECO) or cc.situacao is null) ")
	Boolean areAllNotificacoesValidadas(
            @Param("entidade") Long entidade,
            @Param("exercicio") Long exercicio,
            @Param("idcomunicado") Long idComunicado);

}

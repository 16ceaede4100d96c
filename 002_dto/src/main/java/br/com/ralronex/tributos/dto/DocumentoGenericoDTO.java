/*
 * Holds the requester, process and certificate-purpose data for a generic document request, with
 * Bean Validation marking required fields and Jackson leaving two internal fields out of JSON.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.core.metamodel.annotation.Caption;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * Lombok generates the remaining accessors, equals, hashCode and toString, and skips the two
 * getters written below.
 */
@Data
public class DocumentoGenericoDTO {

	@NotNull
	@Caption("Nome")
	private String pessoaNome;

	@NotNull
	@Caption("CPF/CNPJ")
	private String pessoaCpfCnpj;

	@NotNull
	@Caption("Tipo da pessoa")
	private TipoPessoa tipoPessoa;

	private Long idProcesso;

	private Long exercicioProcesso;

	@NotNull
	@Caption("Finalidade da Certidão")
	private Long finalidade;

	@Size(max = 4000)
	private String observacao;

	private Long codigoPessoa;

	private Long idCadastro;

	private Long idSequenciaItbi;

	private List<DocumentoFinalidadeDTO> finalidadesDisponiveis;

	@JsonIgnore
	private String subTipo;

	/**
	 * Ignored by JSON, so it stays true unless code changes it.
	 */
	@JsonIgnore
	private Boolean porCadastro = Boolean.TRUE;

	private String usuario;

	/**
	 * False unless the request sets it.
	 */
	private Boolean web = Boolean.FALSE;

	private Boolean certidaoEspecial = Boolean.FALSE;

	/**
	 * @return id do processo da certidão
	 */

	public Long getIdProcesso() {
		return idProcesso;
	}

	/**
	 * @return exercício do processo da certidão
	 */

	public Long getExercicioProcesso() {
		return exercicioProcesso;
	}

}

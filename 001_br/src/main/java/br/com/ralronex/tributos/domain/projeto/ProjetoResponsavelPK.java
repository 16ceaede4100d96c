/*
 * Four-column embedded key. Its entidade, exercicio and projeto columns are the ones
 * ProjetoResponsavel writes, because that entity's project association is read-only. Lombok Data
 * gives equality by value over all four fields.
 */
package br.com.ralronex.tributos.domain.projeto;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The project's key plus the responsible's sequence within the project.
 */
@Embeddable
@Data
@NoArgsConstructor
public class ProjetoResponsavelPK implements Serializable {

	@Column(name = "entidade")
	private Long entidade;

	@Column(name = "exercicio")
	private Long exercicio;

	@Column(name = "projeto")
	private Long projeto;

	@Column(name = "sequencia")
	private Long sequencia;
}

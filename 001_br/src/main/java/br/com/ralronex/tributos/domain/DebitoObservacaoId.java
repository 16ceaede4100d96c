/*
 * Embeddable composite key for debt notes. It combines six fields that identify the debt with a
 * sequence that numbers the notes within that debt. All seven fields must be non-null, and Lombok
 * equality covers every field, as JPA needs for key comparison.
 */
package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Embeddable
public class DebitoObservacaoId implements Serializable {

	@NotNull(message = "Entidade é obrigatório na Observação")
	private Long entidade;

	@NotNull(message = "Exercício vigente é obrigatório na Observação")
	private Long exercicio;

	@NotNull(message = "Tipo Cadastro é obrigatório para a Observação")
	private Long tipoCadastro;

	@NotNull(message = "Cadastro Geral é obrigatório para a Observação")
	private Long cadastroGeral;

	/**
	 * The field is named divida, but it persists in the guiarecolhimento column, the same column
	 * the note's join to Debito uses.
	 */
	@NotNull(message = "Dívida é obrigatório para a Observação")
	@Column(name = "guiarecolhimento")
	private Long divida;

	@NotNull(message = "Subdivida é obrigatório para a Observação")
	private Long subDivida;

	@NotNull(message = "Sequência é obrigatória para a Observação")
	private Long sequencia;

	/**
	 * The factory fills every field in the order of its parameters. For example, of(1L, 2024L, 3L,
	 * 10L, 55L, 0L, 1L) sets entidade=1, exercicio=2024 and sequencia=1. Swapped arguments of the
	 * same Long type compile silently.
	 */
	public static DebitoObservacaoId of(Long idEntidade, Long exercicio, Long tipoCadastro, Long cadastroGeral, Long divida, Long subDivida, Long sequencia) {
		DebitoObservacaoId id = new DebitoObservacaoId();
		id.setEntidade(idEntidade);
		id.setExercicio(exercicio);
		id.setTipoCadastro(tipoCadastro);
		id.setCadastroGeral(cadastroGeral);
		id.setDivida(divida);
		id.setSubDivida(subDivida);
		id.setSequencia(sequencia);

		return id;
	}
}

/*
 * Reduces a replaced Projeto to the three parts of its composite id.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.projeto.Projeto;

import lombok.Builder;
import lombok.Data;

/**
 * The project that this one replaces, by its composite id.
 */
@Data
@Builder
public class ProjetoSubstituidoDTO {

	private Long entidade;
	private Long exercicio;
	private Long projeto;

	/**
	 * getId() is read three times without a null check, so the project must have its id set.
	 */
	public static ProjetoSubstituidoDTO from(Projeto projeto) {
		return ProjetoSubstituidoDTO.builder()
			.entidade(projeto.getId().getEntidade())
			.exercicio(projeto.getId().getExercicio())
			.projeto(projeto.getId().getProjeto())
			.build();
	}
}

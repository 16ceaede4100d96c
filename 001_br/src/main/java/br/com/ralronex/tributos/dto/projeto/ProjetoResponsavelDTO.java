/*
 * Turns a ProjetoResponsavel into a view holding its sequence from the composite id, the person
 * mapped through ProjetoPessoaDTO.from, and the ART and RRT strings.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.projeto.ProjetoResponsavel;

import java.util.Optional;

import lombok.Builder;
import lombok.Data;

/**
 * A professional responsible for a project, with the ART/RRT of the responsibility.
 */
@Data
@Builder
public class ProjetoResponsavelDTO {

	private Long sequencia;
	private ProjetoPessoaDTO pessoa;
	private String art;
	private String rrt;

	/**
	 * A missing id or person gives null for that field rather than failing.
	 */
	public static ProjetoResponsavelDTO from(ProjetoResponsavel responsavel) {
		return ProjetoResponsavelDTO.builder()
			.sequencia(Optional.ofNullable(responsavel.getId()).map(id -> id.getSequencia()).orElse(null))
			.pessoa(Optional.ofNullable(responsavel.getPessoa()).map(ProjetoPessoaDTO::from).orElse(null))
			.art(responsavel.getArt())
			.rrt(responsavel.getRrt())
			.build();
	}
}

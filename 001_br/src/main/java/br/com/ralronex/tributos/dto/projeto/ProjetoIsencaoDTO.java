/*
 * Copies the id and description of an Isencao into a builder-made view for a project, reading both
 * straight from the entity passed in.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.Isencao;

import lombok.Builder;
import lombok.Data;

/**
 * The exemption granted to a project.
 */
@Data
@Builder
public class ProjetoIsencaoDTO {

	private Long id;
	private String descricao;

	public static ProjetoIsencaoDTO from(Isencao isencao) {
		return ProjetoIsencaoDTO.builder()
			.id(isencao.getId())
			.descricao(isencao.getDescricao())
			.build();
	}
}

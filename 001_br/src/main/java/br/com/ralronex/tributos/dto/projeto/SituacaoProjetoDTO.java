/*
 * Copies a project situation's id and description into a builder-made view; from reads both
 * straight from the entity, which must not be null.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.projeto.SituacaoProjeto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SituacaoProjetoDTO {

	private Long id;
	private String descricao;

	public static SituacaoProjetoDTO from(SituacaoProjeto situacao) {
		return SituacaoProjetoDTO.builder()
			.id(situacao.getId())
			.descricao(situacao.getDescricao())
			.build();
	}
}

/*
 * Turns a TipoProjeto into a flat view, replacing its TipoTipoProjeto with that object's
 * description.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.projeto.TipoProjeto;
import br.com.ralronex.tributos.domain.projeto.TipoTipoProjeto;

import java.util.Optional;

import lombok.Builder;
import lombok.Data;

/**
 * Type of a project with the description of its kind.
 */
@Data
@Builder
public class TipoProjetoDTO {

	private Long id;
	private String descricao;
	private String tipo;

	/**
	 * A type without a TipoTipoProjeto maps with a null tipo; id and description are copied as
	 * they are.
	 */
	public static TipoProjetoDTO from(TipoProjeto tipoProjeto) {
		return TipoProjetoDTO.builder()
			.id(tipoProjeto.getId())
			.descricao(tipoProjeto.getDescricao())
			.tipo(Optional.ofNullable(tipoProjeto.getTipoTipoProjeto()).map(TipoTipoProjeto::getDescricao).orElse(null))
			.build();
	}
}

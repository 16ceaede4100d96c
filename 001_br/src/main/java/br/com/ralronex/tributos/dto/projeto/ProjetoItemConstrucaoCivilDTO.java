/*
 * Copies an ItemConstrucaoCivil into a flat view, replacing its type object with that type's
 * description.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.projeto.ItemConstrucaoCivil;
import br.com.ralronex.tributos.domain.projeto.TipoItemConstrucaoCivil;

import java.util.Optional;

import lombok.Builder;
import lombok.Data;

/**
 * The civil-construction item of a project item, with the description of its type.
 */
@Data
@Builder
public class ProjetoItemConstrucaoCivilDTO {

	private Long id;
	private String descricao;
	private String tipo;

	/**
	 * A null type gives a null tipo instead of failing; id and description are copied as they are.
	 */
	public static ProjetoItemConstrucaoCivilDTO from(ItemConstrucaoCivil item) {
		return ProjetoItemConstrucaoCivilDTO.builder()
			.id(item.getId())
			.descricao(item.getDescricao())
			.tipo(Optional.ofNullable(item.getTipoItemConstrucaoCivil()).map(TipoItemConstrucaoCivil::getDescricao).orElse(null))
			.build();
	}
}

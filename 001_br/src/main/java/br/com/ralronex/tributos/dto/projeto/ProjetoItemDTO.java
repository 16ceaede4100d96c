/*
 * Flattens a ProjetoItem entity into a Lombok-built value object. Each linked lookup entity is
 * replaced by its description or name string, and the construction item is nested as its own DTO.
 * Every optional reference is wrapped so that a missing link gives a null field instead of an
 * exception.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.TipoSegmento;
import br.com.ralronex.tributos.domain.Utilizacao;
import br.com.ralronex.tributos.domain.projeto.ProjetoItem;
import br.com.ralronex.tributos.domain.projeto.SisObraCategoria;
import br.com.ralronex.tributos.domain.projeto.SisObraDestinacao;
import br.com.ralronex.tributos.domain.projeto.SisObraTipoObra;

import java.math.BigDecimal;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ProjetoItemDTO {

	private Long id;
	private ProjetoItemConstrucaoCivilDTO itemConstrucao;
	private String edificacao;
	private String utilizacao;
	private String categoria;
	private String destinacao;
	private String tipoObra;
	private BigDecimal area;
	/**
	 * Filled from the entity's area sequence number, not from a field with the same name.
	 */
	private Long sequenciaSisobra;

	/**
	 * Copies fields one by one. Only projetoItem itself must be non-null, because every reference
	 * lookup goes through Optional.ofNullable and falls back to null.
	 */
	public static ProjetoItemDTO from(ProjetoItem projetoItem) {
		return ProjetoItemDTO.builder()
			.id(projetoItem.getId())
			.itemConstrucao(Optional.ofNullable(projetoItem.getItemConstrucaoCivil()).map(ProjetoItemConstrucaoCivilDTO::from).orElse(null))
			.edificacao(Optional.ofNullable(projetoItem.getTipoSegmento()).map(TipoSegmento::getDescricao).orElse(null))
			.utilizacao(Optional.ofNullable(projetoItem.getUtilizacao()).map(Utilizacao::getDescricao).orElse(null))
			.categoria(Optional.ofNullable(projetoItem.getCategoria()).map(SisObraCategoria::getNome).orElse(null))
			.destinacao(Optional.ofNullable(projetoItem.getDestinacao()).map(SisObraDestinacao::getNome).orElse(null))
			.tipoObra(Optional.ofNullable(projetoItem.getTipoObra()).map(SisObraTipoObra::getNome).orElse(null))
			.area(projetoItem.getArea())
			.sequenciaSisobra(projetoItem.getSequenciaArea())
			.build();
	}

}

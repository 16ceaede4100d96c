package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.projeto.TipoVinculoProjeto;

import lombok.Builder;
import lombok.Data;

/**
 * How the project's owner is bound to the property: stored code and description.
 */
@Data
@Builder
public class TipoVinculoProjetoDTO {

	private String codigo;
	private String descricao;

	public static TipoVinculoProjetoDTO from(TipoVinculoProjeto tipoVinculo) {
		return TipoVinculoProjetoDTO.builder()
			.codigo(tipoVinculo.getValue())
			.descricao(tipoVinculo.getDescricao())
			.build();
	}
}

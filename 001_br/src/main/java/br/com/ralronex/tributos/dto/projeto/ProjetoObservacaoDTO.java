/*
 * Copies a ProjetoObservacao's id, text, date and user into a builder-made view; from reads the
 * four values straight from the entity passed in.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.projeto.ProjetoObservacao;

import java.time.LocalDate;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ProjetoObservacaoDTO {

	private Long id;
	private String observacao;
	private LocalDate data;
	private String usuario;

	public static ProjetoObservacaoDTO from(ProjetoObservacao observacao) {
		return ProjetoObservacaoDTO.builder()
			.id(observacao.getId())
			.observacao(observacao.getObservacao())
			.data(observacao.getData())
			.usuario(observacao.getUsuario())
			.build();
	}
}

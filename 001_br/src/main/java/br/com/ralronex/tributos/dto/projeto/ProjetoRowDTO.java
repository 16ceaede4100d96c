/*
 * Builds a list-row view of a Projeto. The three parts of its composite id are copied out flat.
 * The registration, person and project type are reduced to ids, a formatted address and nested
 * DTOs.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.projeto.Projeto;

import java.util.Optional;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ProjetoRowDTO {

	private Long entidade;
	private Long exercicio;
	private Long projeto;
	private Long tipoCadastro;
	private Long cadastroGeral;
	private ProjetoPessoaDTO contribuinte;
	private String enderecoFormatado;
	private TipoProjetoDTO tipoProjeto;

	/**
	 * Expects projeto and its id to be non-null. A missing cadastro geral leaves tipoCadastro,
	 * cadastroGeral and enderecoFormatado null. A missing person or project type leaves
	 * contribuinte or tipoProjeto null.
	 */
	public static ProjetoRowDTO from(Projeto projeto) {
		return ProjetoRowDTO.builder()
			.entidade(projeto.getId().getEntidade())
			.exercicio(projeto.getId().getExercicio())
			.projeto(projeto.getId().getProjeto())
			.tipoCadastro(Optional.ofNullable(projeto.getCadastroGeral())
				.map(CadastroGeral::getTipoCadastro).map(TipoCadastro::getValue).orElse(null))
			.cadastroGeral(Optional.ofNullable(projeto.getCadastroGeral())
				.map(CadastroGeral::getCadastroGeral).orElse(null))
			.contribuinte(Optional.ofNullable(projeto.getPessoa()).map(ProjetoPessoaDTO::from).orElse(null))
			.enderecoFormatado(Optional.ofNullable(projeto.getCadastroGeral())
				.map(CadastroGeral::getEnderecoFormatado).orElse(null))
			.tipoProjeto(Optional.ofNullable(projeto.getTipoProjeto()).map(TipoProjetoDTO::from).orElse(null))
			.build();
	}

}

package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.Pessoa;

import lombok.Builder;
import lombok.Data;

/**
 * A person of a project (taxpayer or responsible professional): id, name and CPF/CNPJ.
 */
@Data
@Builder
public class ProjetoPessoaDTO {

	private Long id;
	private String nome;
	private String cnpjCpf;

	public static ProjetoPessoaDTO from(Pessoa pessoa) {
		return ProjetoPessoaDTO.builder()
			.id(pessoa.getId())
			.nome(pessoa.getNome())
			.cnpjCpf(pessoa.getCnpjCpf())
			.build();
	}
}

/*
 * Turns a CadastroGeral into one flat row for the standalone-registration search. Each source
 * value is read through Optional, so a null source leaves the row field null instead of failing;
 * the cadastro itself must not be null.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Pessoa;

import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Linha da busca de cadastros avulsos. Campos sem valor na origem ficam nulos.
 */
@NoArgsConstructor
@Data
public class CadastroAvulsoRowDTO {
	private Long idCadastro;
	private Long cadastroGeral;
	private String cnpjCpf;
	private String pessoaNome;
	private String pessoaNomeFantasia;
	private String enderecoCompleto;
	private String complemento;
	private Boolean exclusaoLogica;

	public static CadastroAvulsoRowDTO from(CadastroGeral cadastro) {
		CadastroAvulsoRowDTO dto = new CadastroAvulsoRowDTO();
		Optional.ofNullable(cadastro.getId()).ifPresent(dto::setIdCadastro);
		Optional.ofNullable(cadastro.getCadastroGeral()).ifPresent(dto::setCadastroGeral);
		// getPessoa() is read again for each person field, and a null pessoa leaves cnpjCpf,
		// pessoaNome and pessoaNomeFantasia all null.
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getCnpjCpf).ifPresent(dto::setCnpjCpf);
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getNome).ifPresent(dto::setPessoaNome);
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getNomeFantasia).ifPresent(dto::setPessoaNomeFantasia);
		// enderecoCompleto takes the entity's already formatted address text.
		Optional.ofNullable(cadastro.getEnderecoFormatado()).ifPresent(dto::setEnderecoCompleto);
		Optional.ofNullable(cadastro.getComplemento()).ifPresent(dto::setComplemento);
		Optional.ofNullable(cadastro.getExclusaoLogica()).ifPresent(dto::setExclusaoLogica);
		return dto;
	}
}

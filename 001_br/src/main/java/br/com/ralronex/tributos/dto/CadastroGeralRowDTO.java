/*
 * Converts a CadastroGeral of any type into a flat search row. from() wraps each read in Optional,
 * so missing values stay null instead of throwing, but the cadastro passed in must not be null.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Pessoa;

import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Linha da busca de cadastros gerais, de qualquer tipo. Campos sem valor na origem ficam nulos.
 */
@NoArgsConstructor
@Data
public class CadastroGeralRowDTO {
	private Long idCadastro;
	private Long tipoCadastro;
	private String tipoCadastroDescricao;
	private Long cadastroGeral;
	private Long cadastroGeralAnterior;
	private String cnpjCpf;
	private String pessoaNome;
	private String enderecoCompleto;
	private String complemento;
	private Boolean exclusaoLogica;

	public static CadastroGeralRowDTO from(CadastroGeral cadastro) {
		CadastroGeralRowDTO dto = new CadastroGeralRowDTO();
		Optional.ofNullable(cadastro.getId()).ifPresent(dto::setIdCadastro);
		// The type is split into its numeric value and its description; a null type leaves both
		// fields null.
		Optional.ofNullable(cadastro.getTipoCadastro()).ifPresent(tipo -> {
			dto.setTipoCadastro(tipo.getValue());
			dto.setTipoCadastroDescricao(tipo.getDescricao());
		});
		Optional.ofNullable(cadastro.getCadastroGeral()).ifPresent(dto::setCadastroGeral);
		Optional.ofNullable(cadastro.getCadastroGeralAnterior()).ifPresent(dto::setCadastroGeralAnterior);
		// A null pessoa leaves both cnpjCpf and pessoaNome null, since each line re-reads
		// getPessoa() and stops at the empty Optional.
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getCnpjCpf).ifPresent(dto::setCnpjCpf);
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getNome).ifPresent(dto::setPessoaNome);
		Optional.ofNullable(cadastro.getEnderecoFormatado()).ifPresent(dto::setEnderecoCompleto);
		Optional.ofNullable(cadastro.getComplemento()).ifPresent(dto::setComplemento);
		Optional.ofNullable(cadastro.getExclusaoLogica()).ifPresent(dto::setExclusaoLogica);
		return dto;
	}
}

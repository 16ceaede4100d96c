/*
 * Flattens a CadastroGeral entity into the mobile summary through the from factory. It reads the
 * entity id, the cadastro type, the cadastro code, the owning person and the formatted address.
 */
package br.com.ralronex.tributos.dto.mobile;

import br.com.ralronex.tributos.domain.CadastroGeral;

import java.util.Objects;

import lombok.Data;

/**
 * Summary of a cadastro for the mobile app: type, code, taxpayer and address.
 */
@Data
public class CadastroGeralMobileDTO {

	private Long id;
	private Long tipoCadastro;
	private String descricaoTipoCadastro;
	private Long cadastroGeral;
	private Long pessoa;
	private String nome;
	private String cpfCnpj;
	private String endereco;

	/**
	 * The type and the person are optional. When either is null its fields stay null, while id,
	 * cadastroGeral and endereco are copied in every case.
	 */
	public static CadastroGeralMobileDTO from(CadastroGeral cadastroGeral) {
		CadastroGeralMobileDTO dto = new CadastroGeralMobileDTO();
		dto.setId(cadastroGeral.getId());
		if (Objects.nonNull(cadastroGeral.getTipoCadastro())) {
			dto.setTipoCadastro(cadastroGeral.getTipoCadastro().getValue());
			dto.setDescricaoTipoCadastro(cadastroGeral.getTipoCadastro().getDescricao());
		}
		dto.setCadastroGeral(cadastroGeral.getCadastroGeral());
		if (Objects.nonNull(cadastroGeral.getPessoa())) {
			dto.setPessoa(cadastroGeral.getPessoa().getId());
			dto.setNome(cadastroGeral.getPessoa().getNome());
			dto.setCpfCnpj(cadastroGeral.getPessoa().getCnpjCpf());
		}
		dto.setEndereco(cadastroGeral.getEnderecoFormatado());
		return dto;
	}
}

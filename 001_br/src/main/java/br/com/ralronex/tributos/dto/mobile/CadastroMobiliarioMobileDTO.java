package br.com.ralronex.tributos.dto.mobile;

import lombok.Data;

/**
 * An active business cadastro as the mobile app lists it.
 */
@Data
public class CadastroMobiliarioMobileDTO {
	private Long cadastroGeral;
	private String cpfCnpj;
	private String razaoSocial;
	private String nomeFantasia;
}

package br.com.ralronex.tributos.dto.mobile;

import lombok.Data;

/**
 * Address of a property for the mobile app.
 */
@Data
public class EnderecoMobileDTO {
	private String rua;
	private String numero;
	private String complemento;
	private String cidade;
	private String estado;
	private String cep;
}

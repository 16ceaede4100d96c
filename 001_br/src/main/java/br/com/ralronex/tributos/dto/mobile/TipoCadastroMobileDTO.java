package br.com.ralronex.tributos.dto.mobile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A kind of cadastro (code and description) the taxpayer has, for the mobile app.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TipoCadastroMobileDTO {
	private Long tipoCadastro;
	private String descricao;
}

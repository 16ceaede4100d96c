/*
 * Carries one tax installment debt: keys for entity, year, registration type, record, debt,
 * sub-debt and installment, plus tax code and description.
 */
package br.com.ralronex.tributos.dto;

import lombok.Data;

@Data
public class DebitoParcelaTributoDTO {

	private Long entidade;

	private Long exercicio;

	private Long tipoCadastro;

	private Long cadastroGeral;

	private Long divida;

	private Long subDivida;

	private Long parcela;

	private Long idDebitoParcelaReceita;
	
	private String tributo;
	
	private String descricaoTributo;
}

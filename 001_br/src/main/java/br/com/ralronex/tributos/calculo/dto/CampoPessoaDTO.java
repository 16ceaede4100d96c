/*
 * Carries a person's code, CPF/CNPJ and name; the class names table pessoa and each field a label,
 * Lombok adding accessors.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

@lombok.Data
@AutoCompleteDetail(table = "pessoa")
public class CampoPessoaDTO {

	@AutoCompleteDetail(label = "Código da pessoa")
	private Long pessoa;
	@AutoCompleteDetail(label = "CPF/CNPJ")
	private String cnpj_Cpf;
	@AutoCompleteDetail(label = "Nome")
	private String nome;

}

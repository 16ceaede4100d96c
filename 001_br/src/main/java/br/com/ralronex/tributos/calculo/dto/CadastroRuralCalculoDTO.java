/*
 * Adds a RuralDTO to the inherited CadastroCalculoDTO fields. Equality includes the superclass
 * fields through callSuper.
 */
package br.com.ralronex.tributos.calculo.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CadastroRuralCalculoDTO extends CadastroCalculoDTO {

	private RuralDTO cadastro;

	public CadastroRuralCalculoDTO() {
		super();
	}

}

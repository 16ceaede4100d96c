/*
 * Adds the mobiliario, atividade, CNAE and servico parts to the inherited CadastroCalculoDTO
 * fields. callSuper makes equality include those inherited fields.
 */
package br.com.ralronex.tributos.calculo.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CadastroMobiliarioCalculoDTO extends CadastroCalculoDTO {

	private MobiliarioDTO cadastro;
	private MobiliarioAtividadeDTO atividade;
	private MobiliarioCnaeDTO cnae;
	private MobiliarioServicoDTO servico;

	public CadastroMobiliarioCalculoDTO() {
		super();
	}

}

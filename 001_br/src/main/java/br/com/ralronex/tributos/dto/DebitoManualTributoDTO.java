/*
 * Input for one tax line of a manual debt. It is checked by Bean Validation and turned into an
 * entity by `DebitoTributo.of`.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DebitoTributo;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class DebitoManualTributoDTO {

	@NotNull(message = "Informe o tributo")
	private String tributo;

	private Long ordem;

	/**
	 * The check only fails when null is sent explicitly, since the field starts at zero.
	 */
	@NotNull(message = "Informe o valor do tributo")
	private BigDecimal valorTributo = BigDecimal.ZERO;

	private BigDecimal valorRenuncia = BigDecimal.ZERO;

	private BigDecimal valorBaseCalculo = BigDecimal.ZERO;

	private BigDecimal valorDesconto = BigDecimal.ZERO;

	public DebitoTributo toEntity() {
		return DebitoTributo.of(this);
	}
}

/*
 * Lombok data holder carrying a single Long identifier field.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import lombok.Data;

@Data
public class AtualizacaoMonetariaResponseDTO {
	private Long idreajsute;
}

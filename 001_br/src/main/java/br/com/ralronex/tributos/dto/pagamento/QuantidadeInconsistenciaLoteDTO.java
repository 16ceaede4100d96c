package br.com.ralronex.tributos.dto.pagamento;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Count of the automatic write-off details of a payment lot and of those with inconsistencies.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuantidadeInconsistenciaLoteDTO {
	private Long quantidadeTotal = 0L;
	private Long quantidadeInconsistencias = 0L;

	public Boolean getPossuiInconsistencia() {
		return quantidadeInconsistencias != null && quantidadeInconsistencias > 0;
	}
}

package br.com.ralronex.tributos.dto.pagamento;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to grant the discount to the payments of a lot paid below or above the configured
 * difference; passed to the batch job.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PagamentoLoteConcederDescontoDTO {
	private Long lote;
	private Long exercicio;
	private Long entidade;
	private String observacao;
}

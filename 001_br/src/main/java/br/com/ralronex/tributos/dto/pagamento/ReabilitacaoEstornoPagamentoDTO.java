package br.com.ralronex.tributos.dto.pagamento;

import java.time.LocalDate;

import lombok.Data;

/**
 * Request to undo the reversal of a payment: the date and the reason.
 */
@Data
public class ReabilitacaoEstornoPagamentoDTO {
	private LocalDate data;
	private String motivo;
}

package br.com.ralronex.tributos.dto.pagamento;

import java.time.LocalDate;

import lombok.Data;

/**
 * Classe responsável por representar o objeto de importação de pagamentos via Pix
 */
@Data
public class ImportacaoPixPagoDTO {

	private LocalDate dataReferencia;
	
	private Long convenio;
}

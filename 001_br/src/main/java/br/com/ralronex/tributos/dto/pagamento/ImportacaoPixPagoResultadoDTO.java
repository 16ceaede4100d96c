package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;

import lombok.Data;

/**
 * Result of importing the Pix received on a day: whether any was found, the payment lot used and
 * whether that lot was created now.
 */
@Data
public class ImportacaoPixPagoResultadoDTO {
	private Boolean possuiRegistros = Boolean.FALSE;
	private Boolean loteNovo = Boolean.FALSE;
	private PagamentoLoteId dadosLote;
}

package br.com.ralronex.tributos.dto.pagamento;

import lombok.Data;

/**
 * A payment chosen for reversal, by exercise and number (the entity is the one of the context).
 */
@Data
public class EstornoPagamentoItemSelecionadoDTO {
	private Long entidade;
	private Long exercicio;
	private Long pagamento;
}

package br.com.ralronex.tributos.dto.requerimento;

import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.TipoRequerimentoItem;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One item of a requerimento being generated: the item type, the quantity and the unit value.
 * Items whose quantity times unit value is not positive are skipped on generation.
 */
@Data
@NoArgsConstructor
public class RequerimentoItemDTO {

	@NotNull
    @Caption("Item do Tipo Requerimento")
	private Long tipoRequerimentoItem;

	private String descricao;

	private String tributo;

	@NotNull
    @Caption("Quantidade")
	private BigDecimal quantidade = BigDecimal.ONE;

	@NotNull
    @Caption("Valor Unitário")
	private BigDecimal valorUnitario = BigDecimal.ZERO;

	/**
	 * One unit of the item type at its registered unit value (zero when it has none).
	 */
	public static RequerimentoItemDTO from(TipoRequerimentoItem tipoRequerimentoItem) {
		RequerimentoItemDTO dto = new RequerimentoItemDTO();
		dto.setTipoRequerimentoItem(tipoRequerimentoItem.getId());
		dto.setDescricao(tipoRequerimentoItem.getDescricao());
		dto.setTributo(tipoRequerimentoItem.getTributo());
		dto.setQuantidade(BigDecimal.ONE);
		dto.setValorUnitario(tipoRequerimentoItem.getValorUnitario() == null ? BigDecimal.ZERO : tipoRequerimentoItem.getValorUnitario());
		return dto;
	}

	public BigDecimal getValorTotal() {
		if (quantidade == null || valorUnitario == null) {
			return BigDecimal.ZERO;
		}
		return quantidade.multiply(valorUnitario);
	}

}

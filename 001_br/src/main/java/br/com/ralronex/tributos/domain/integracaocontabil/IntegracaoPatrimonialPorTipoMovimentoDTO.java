package br.com.ralronex.tributos.domain.integracaocontabil;

import br.com.ralronex.tributos.dto.integracaocontabil.TipoMovimentoPatrimonial;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Total of the items of an asset (patrimonial) integration batch for one movement type. The
 * constructor takes the type and the summed value, as a JPQL "select new" gives them.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IntegracaoPatrimonialPorTipoMovimentoDTO {

	private TipoMovimentoPatrimonial tipoMovimento;

	private BigDecimal valor;
}

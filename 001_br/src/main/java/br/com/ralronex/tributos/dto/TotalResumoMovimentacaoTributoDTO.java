/*
 * Carries one total of a tax-movement summary; valorTotal has no default and starts null.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TotalResumoMovimentacaoTributoDTO {

    private BigDecimal valorTotal;

}

/*
 * Accumulates one debt-statement amount under an identifier, starting from zero.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.TipoExtratoDebitoEnum;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TotalExtratoDebitoDTO {

    private TipoExtratoDebitoEnum identificador;
    private BigDecimal valor = BigDecimal.ZERO;

    public void add(BigDecimal valor) {
        // BigDecimal is immutable, so the sum must be reassigned; a null argument throws
        // NullPointerException.
        this.valor = this.valor.add(valor);
    }
}

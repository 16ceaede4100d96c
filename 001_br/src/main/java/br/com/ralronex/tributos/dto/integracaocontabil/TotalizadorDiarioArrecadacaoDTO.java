package br.com.ralronex.tributos.dto.integracaocontabil;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Data;

/**
 * Totals of the collection journal for a filter: revenue and deduction values.
 */
@Data
public class TotalizadorDiarioArrecadacaoDTO {
    private BigDecimal valorTributo = BigDecimal.ZERO;
    private BigDecimal valorDeducao = BigDecimal.ZERO;

    /**
     * Revenue less deductions; null sums (no rows) count as zero.
     */
    public BigDecimal getValorLiquido() {
        return Objects.requireNonNullElse(valorTributo, BigDecimal.ZERO)
                .subtract(Objects.requireNonNullElse(valorDeducao, BigDecimal.ZERO));
    }
}

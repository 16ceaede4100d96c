package br.com.ralronex.tributos.dto.integracaocontabil;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Data;

/**
 * Totals of the collection by lot for a period: file, payments, credits, reversed and
 * rehabilitated values.
 */
@Data
public class ResumoArrecadacaoPorLoteDTO {
    private BigDecimal valorArquivo = BigDecimal.ZERO;
    private BigDecimal valorPagamento = BigDecimal.ZERO;
    private BigDecimal valorCredito = BigDecimal.ZERO;
    private BigDecimal valorEstornado = BigDecimal.ZERO;
    private BigDecimal valorReabilitado = BigDecimal.ZERO;

    /**
     * Payments plus credits less reversed plus rehabilitated; nulls count as zero.
     */
    public BigDecimal getValorConsolidado() {
        return zeroSeNulo(valorPagamento).add(zeroSeNulo(valorCredito))
                .subtract(zeroSeNulo(valorEstornado)).add(zeroSeNulo(valorReabilitado));
    }

    private static BigDecimal zeroSeNulo(BigDecimal valor) {
        return Objects.requireNonNullElse(valor, BigDecimal.ZERO);
    }
}

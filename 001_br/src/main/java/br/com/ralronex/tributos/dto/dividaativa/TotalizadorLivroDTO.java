package br.com.ralronex.tributos.dto.dividaativa;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Totals of the registrations of a book of the active debt.
 */
@Data
public class TotalizadorLivroDTO {
    private BigDecimal valorOriginal = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private Long totalRegistros = 0L;
    private Long numeroFolhas = 0L;

    /**
     * Original value plus interest, fine and correction.
     */
    public BigDecimal getValorTotal() {
        return valorOriginal.add(valorJuros).add(valorMulta).add(valorCorrecao);
    }
}

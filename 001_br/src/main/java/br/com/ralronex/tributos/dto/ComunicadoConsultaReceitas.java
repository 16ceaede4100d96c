/*
 * Holds one revenue line's amount, interest, fine and correction, each starting at zero.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class ComunicadoConsultaReceitas {
    private Long idDebitoParcelaReceita;
    /**
     * The zero defaults mean an unset amount reads as zero, not null.
     */
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;

}

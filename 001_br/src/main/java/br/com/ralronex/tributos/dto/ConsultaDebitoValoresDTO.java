package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Totais de uma consulta de débitos: valor original, valor atual e acréscimos, e o líquido.
 */
@Data
public class ConsultaDebitoValoresDTO {

    private BigDecimal valorOriginal = BigDecimal.ZERO;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorLiquido = BigDecimal.ZERO;

}

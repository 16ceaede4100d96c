package br.com.ralronex.tributos.dto.integracaocontabil;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Total of the patrimonial integrations that a search finds.
 */
@Data
public class TotalizadorIntegracaoPatrimonialDTO {
    private Long quantidade = 0L;
    private BigDecimal valorTotal = BigDecimal.ZERO;
}

package br.com.ralronex.tributos.dto.integracaocontabil;

import java.math.BigDecimal;

import lombok.Data;

import org.springframework.data.domain.Page;

/**
 * Collection by revenue: the totals of all rows and the requested page of values per revenue.
 */
@Data
public class ArrecadacaoPorTributoResumoDTO {
    private BigDecimal totalPrincipal = BigDecimal.ZERO;
    private BigDecimal totalJuros = BigDecimal.ZERO;
    private BigDecimal totalMulta = BigDecimal.ZERO;
    private BigDecimal totalCorrecao = BigDecimal.ZERO;
    private BigDecimal totalDesconto = BigDecimal.ZERO;
    private BigDecimal totalLiquido = BigDecimal.ZERO;
    private Page<ArrecadacaoPorTributoValoresDTO> valoresPaginados;
}

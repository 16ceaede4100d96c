/*
 * Carries one tax's collected amounts split by component, each with a display caption and starting
 * at zero so an unset component reads as zero instead of null.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import br.com.ralronex.core.metamodel.annotation.Caption;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class ArrecadacaoPorTributoValoresDTO {

    @Caption("Tributo")
    private String tributo;
    @Caption("Valor Principal")
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    @Caption("Valor Juros")
    private BigDecimal valorJuros = BigDecimal.ZERO;
    @Caption("Valor Multa")
    private BigDecimal valorMulta = BigDecimal.ZERO;
    @Caption("Valor Correção")
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    @Caption("Valor Desconto")
    private BigDecimal valorDesconto = BigDecimal.ZERO;
    /**
     * Set on its own; nothing in this class derives it from the other components.
     */
    @Caption("Valor Líquido")
    private BigDecimal valorLiquido = BigDecimal.ZERO;
}

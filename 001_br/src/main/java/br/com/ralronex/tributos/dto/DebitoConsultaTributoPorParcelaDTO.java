/*
 * Holds one tax of a debt parcel and derives its total from its amounts.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Tributo de uma parcela do débito, com os valores que compõem o total.
 */
@Data
public class DebitoConsultaTributoPorParcelaDTO {

    private Long idDebitoParcelaReceita;
    private Long parcela;
    private String tributo;
    private String descricaoTributo;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorDesconto = BigDecimal.ZERO;

    /**
     * Computes `valor` + `valorJuros` + `valorMulta` + `valorCorrecao` − `valorDesconto`, so 100 +
     * 2 + 10 + 3 − 5 = 110. The zero defaults cover unset amounts, but a null passed to a setter
     * makes this throw.
     */
    public BigDecimal getValorTotal() {
        return valor.add(valorJuros).add(valorMulta).add(valorCorrecao).subtract(valorDesconto);
    }
}

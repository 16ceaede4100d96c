/*
 * Carries one grouped batch line for accounting integration of a tax: its codes, description,
 * legal situation, deduction type and tax and deduction amounts; Lombok generates accessors,
 * equality and toString.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class LoteItemIntegracaoContabilAgrupadoDTO {

    private String tributo;
    private String classificacaoTributo;
    private String descricaoTributo;
    private Long situacaoLegal;
    private Long tipoOperacaoDeducao;
    /**
     * Both amounts start at zero rather than null, so calling add on them in a fresh instance does
     * not throw.
     */
    private BigDecimal valorTributo = BigDecimal.ZERO;
    private BigDecimal valorDeducao = BigDecimal.ZERO;
    private Long tipoTributo;
    private Boolean inscrito;
}

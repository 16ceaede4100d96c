/*
 * Carries one item of a payment batch for accounting integration: debt, tax and account
 * identifiers plus principal, interest, fine, correction and discount amounts. Lombok's @Data
 * generates the accessors; amounts start at zero so an item with unset values still adds up.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import br.com.ralronex.tributos.dto.ClassificacaoTributo;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class LoteItemPagamentoIntegracaoContabilDTO {

    private Long idDebito;

    private Long idDebitoParcelaReceita;

    private Long pessoa;

    private Long idTributo;

    private String classificacaoTributo;

    private Long situacaoLegal;

    private Long idMotivoDeducao;

    private Long idTipoOperacaoDeducao;

    private Long idContaContabil;

    /**
     * Each amount field starts at BigDecimal.ZERO, so additions here hold up unless a setter
     * stores null.
     */
    private BigDecimal valorPrincipal = BigDecimal.ZERO;

    private BigDecimal valorJuros = BigDecimal.ZERO;

    private BigDecimal valorMulta = BigDecimal.ZERO;

    private BigDecimal valorCorrecao = BigDecimal.ZERO;

    private BigDecimal valorDescontoPrincipal = BigDecimal.ZERO;

    private BigDecimal valorDescontoJuros = BigDecimal.ZERO;

    private BigDecimal valorDescontoMulta = BigDecimal.ZERO;

    private BigDecimal valorDescontoCorrecao = BigDecimal.ZERO;

    private BigDecimal valorDescontoJurosFinan = BigDecimal.ZERO;

    private Long tipoTributo;

    /**
     * When the classification code matches JUROS_FINANCIAMENTO, the financing-interest discount is
     * counted too: principal discount 10 plus financing discount 5 gives 15. Any other or null
     * classification returns the principal discount alone.
     */
    public BigDecimal getValorDescontoTributo() {
        if(ClassificacaoTributo.JUROS_FINANCIAMENTO.getValue().equals(classificacaoTributo)) {
            return this.valorDescontoJurosFinan.add(this.valorDescontoPrincipal);
        }

        return this.valorDescontoPrincipal;
    }

}

package br.com.ralronex.tributos.dto.parcelamento;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Values of one revenue (receita) of an instalment plan, summed over the debts or over one
 * instalment.
 */
@Data
public class ParcelamentoTributoDTO {
    private String receita;
    private String receitaDescricao;
    private String classificacaoTributo;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorDesconto = BigDecimal.ZERO;
    private BigDecimal valorAVista = BigDecimal.ZERO;

    public void add(AiseParcelaReceitaParcelamentoDTO parcela) {
        valor = valor.add(parcela.getValor());
        valorJuros = valorJuros.add(parcela.getValorJuros());
        valorMulta = valorMulta.add(parcela.getValorMulta());
        valorCorrecao = valorCorrecao.add(parcela.getValorCorrecao());
        valorDesconto = valorDesconto.add(parcela.getValorDesconto());
        valorAVista = valorAVista.add(parcela.getValorAVista());
    }

    /**
     * Principal plus interest, fine and correction, less the discount.
     */
    public BigDecimal getValorTotal() {
        return valor.add(valorJuros).add(valorMulta).add(valorCorrecao).subtract(valorDesconto);
    }
}

/*
 * Wraps the debts of a negotiated payment and sums six of their amounts. The sums are computed
 * once, in the list constructor; the no-args constructor leaves all totals at zero.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Débitos do pagamento negociado com os totais somados sobre a lista.
 */
@Data
@NoArgsConstructor
public class DebitoPagamentoNegociadoComTotalizadorDTO {

    private List<DebitoPagamentoNegociadoDTO> debitos = new ArrayList<>();
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    private BigDecimal valorAcrescimos = BigDecimal.ZERO;
    private BigDecimal valorDescontos = BigDecimal.ZERO;
    private BigDecimal valorTotal = BigDecimal.ZERO;
    private BigDecimal valorAbatido = BigDecimal.ZERO;
    private BigDecimal valorRestante = BigDecimal.ZERO;

    /**
     * The totals are not recomputed later, so changing the list, its items or calling `setDebitos`
     * leaves them stale. An empty list gives all zeros, and a null amount in any item makes the
     * addition throw.
     */
    public DebitoPagamentoNegociadoComTotalizadorDTO(List<DebitoPagamentoNegociadoDTO> debitos) {
        this.debitos = debitos;
        this.valorPrincipal = somar(debitos, DebitoPagamentoNegociadoDTO::getValorPrincipal);
        this.valorAcrescimos = somar(debitos, DebitoPagamentoNegociadoDTO::getValorAcrescimos);
        this.valorDescontos = somar(debitos, DebitoPagamentoNegociadoDTO::getValorDescontos);
        this.valorTotal = somar(debitos, DebitoPagamentoNegociadoDTO::getValorTotal);
        this.valorAbatido = somar(debitos, DebitoPagamentoNegociadoDTO::getValorAbatido);
        this.valorRestante = somar(debitos, DebitoPagamentoNegociadoDTO::getValorRestante);
    }

    /**
     * Folds the chosen getter over the list starting from zero; for example, `valorTotal` values
     * of 100 and 50 give 150.
     */
    private static BigDecimal somar(List<DebitoPagamentoNegociadoDTO> debitos,
                                    Function<DebitoPagamentoNegociadoDTO, BigDecimal> valor) {
        return debitos.stream().map(valor).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}

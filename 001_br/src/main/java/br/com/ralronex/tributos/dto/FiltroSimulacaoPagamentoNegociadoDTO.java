package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Débitos escolhidos e o valor que o contribuinte vai pagar.
 */
@Data
public class FiltroSimulacaoPagamentoNegociadoDTO {

    private BigDecimal valorNegociado = BigDecimal.ZERO;
    private List<DebitoPagamentoNegociadoDTO> debitos = new ArrayList<>();

    /**
     * Abate o valor negociado sobre os débitos na ordem da lista: cada débito que o saldo cobre
     * por inteiro fica TOTAL, o primeiro que ele não cobre fica PARCIAL com o saldo abatido e o
     * resto como valor restante. Débitos que o saldo não alcança saem da lista.
     */
    public void gerarRateioNegociacao() {
        BigDecimal saldo = valorNegociado;
        List<DebitoPagamentoNegociadoDTO> abatidos = new ArrayList<>();
        for (DebitoPagamentoNegociadoDTO debito : debitos) {
            if (saldo.signum() <= 0) {
                break;
            }
            BigDecimal valorTotal = debito.getValorTotal();
            if (saldo.compareTo(valorTotal) >= 0) {
                debito.setStatus(StatusPagamentoNegociado.TOTAL);
                debito.setValorAbatido(valorTotal);
                debito.setValorRestante(BigDecimal.ZERO);
                saldo = saldo.subtract(valorTotal);
            } else {
                debito.setStatus(StatusPagamentoNegociado.PARCIAL);
                debito.setValorAbatido(saldo);
                debito.setValorRestante(valorTotal.subtract(saldo));
                saldo = BigDecimal.ZERO;
            }
            abatidos.add(debito);
        }
        debitos = abatidos;
    }
}

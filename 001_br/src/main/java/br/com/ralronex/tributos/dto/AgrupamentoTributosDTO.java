/*
 * Per-tribute line of a negotiated-payment installment, filled from a DebitoPagamentoNegociadoDTO
 * by from, which copies each identification and amount field one by one. The derived totals are
 * computed on each call instead of stored: acréscimos are interest plus fine plus correction,
 * descontos the four discount parts, and the total principal plus acréscimos minus descontos.
 * clone gives a shallow copy, which is enough since every field is a Long, String or BigDecimal.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Um tributo de uma parcela de pagamento negociado, guardado quando as linhas por tributo são
 * agrupadas por parcela. valorNovoDebito é a parte do tributo no rateio do valor a dividir.
 */
@Data
@NoArgsConstructor
public class AgrupamentoTributosDTO implements Cloneable {

    private Long idDebito;
    private Long idDebitoParcelaReceita;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long divida;
    private Long subDivida;
    private Long parcela;
    private String tributo;
    /**
     * Amounts start at ZERO so the derived getters can add on a fresh object; from copies source
     * values unchanged, so these defaults hold only for amounts the source leaves non-null.
     */
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorDescontoPrincipal = BigDecimal.ZERO;
    private BigDecimal valorDescontoJuros = BigDecimal.ZERO;
    private BigDecimal valorDescontoMulta = BigDecimal.ZERO;
    private BigDecimal valorDescontoCorrecao = BigDecimal.ZERO;
    private BigDecimal valorNovoDebito = BigDecimal.ZERO;

    /**
     * Copia a identificação e os valores da linha do tributo.
     */
    public static AgrupamentoTributosDTO from(DebitoPagamentoNegociadoDTO debito) {
        AgrupamentoTributosDTO dto = new AgrupamentoTributosDTO();
        dto.setIdDebito(debito.getIdDebito());
        dto.setIdDebitoParcelaReceita(debito.getIdDebitoParcelaReceita());
        dto.setEntidade(debito.getEntidade());
        dto.setExercicio(debito.getExercicio());
        dto.setTipoCadastro(debito.getTipoCadastro());
        dto.setCadastroGeral(debito.getCadastroGeral());
        dto.setDivida(debito.getDivida());
        dto.setSubDivida(debito.getSubDivida());
        dto.setParcela(debito.getParcela());
        dto.setTributo(debito.getTributo());
        dto.setValorPrincipal(debito.getValorPrincipal());
        dto.setValorJuros(debito.getValorJuros());
        dto.setValorMulta(debito.getValorMulta());
        dto.setValorCorrecao(debito.getValorCorrecao());
        dto.setValorDescontoPrincipal(debito.getValorDescontoPrincipal());
        dto.setValorDescontoJuros(debito.getValorDescontoJuros());
        dto.setValorDescontoMulta(debito.getValorDescontoMulta());
        dto.setValorDescontoCorrecao(debito.getValorDescontoCorrecao());
        dto.setValorNovoDebito(debito.getValorNovoDebito());
        return dto;
    }

    public BigDecimal getValorAcrescimos() {
        return valorJuros.add(valorMulta).add(valorCorrecao);
    }

    public BigDecimal getValorDescontos() {
        return valorDescontoPrincipal.add(valorDescontoJuros).add(valorDescontoMulta).add(valorDescontoCorrecao);
    }

    public BigDecimal getValorTotal() {
        // Example: principal 100, juros 5, multa 2, correção 3 and a principal discount of 10 give
        // acréscimos 10, descontos 10 and a total of 100.
        return valorPrincipal.add(getValorAcrescimos()).subtract(getValorDescontos());
    }

    @Override
    public AgrupamentoTributosDTO clone() {
        try {
            // Object.clone succeeds because the class implements Cloneable, so the catch only
            // wraps a checked exception that cannot arise here.
            return (AgrupamentoTributosDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

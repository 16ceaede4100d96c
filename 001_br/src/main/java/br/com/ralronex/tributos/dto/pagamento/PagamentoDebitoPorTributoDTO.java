/*
 * Builds a flat, per-tax view of one debt payment from a PagamentoDebito entity by copying the
 * keys of its composite id and, when wanted, its amounts. fromWithoutValue copies only the keys
 * and leaves every amount at zero, while of also copies the amounts and folds any overpayment into
 * the paid value. getValorAcrescimos then derives the total charges from the DTO's own fields.
 */
package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.tributos.domain.PagamentoDebito;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PagamentoDebitoPorTributoDTO {

    private Long idDebito;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long exercicioDebito;
    private Long divida;
    private Long subDivida;
    private Long parcela;
    private String tributo;
    /**
     * Amounts default to zero, so a DTO built by fromWithoutValue gives zero from
     * getValorAcrescimos instead of failing on null.
     */
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorDesconto = BigDecimal.ZERO;
    private BigDecimal valorCalculado = BigDecimal.ZERO;
    private BigDecimal valorPago = BigDecimal.ZERO;
    private BigDecimal valorDevolvido = BigDecimal.ZERO;

    /**
     * Reads the eight key fields from getId().getDebitoParcelaTributo(), so a null id or a null
     * nested key throws NullPointerException.
     */
    public static PagamentoDebitoPorTributoDTO fromWithoutValue(PagamentoDebito pagamentoDebito) {
        PagamentoDebitoPorTributoDTO dto = new PagamentoDebitoPorTributoDTO();

        dto.setIdDebito(pagamentoDebito.getId().getDebitoParcelaTributo().getIdDebito());
        dto.setTipoCadastro(pagamentoDebito.getId().getDebitoParcelaTributo().getTipoCadastro());
        dto.setCadastroGeral(pagamentoDebito.getId().getDebitoParcelaTributo().getCadastroGeral());
        dto.setExercicioDebito(pagamentoDebito.getId().getDebitoParcelaTributo().getExercicio());
        dto.setDivida(pagamentoDebito.getId().getDebitoParcelaTributo().getDivida());
        dto.setSubDivida(pagamentoDebito.getId().getDebitoParcelaTributo().getSubDivida());
        dto.setParcela(pagamentoDebito.getId().getDebitoParcelaTributo().getParcela());
        dto.setTributo(pagamentoDebito.getId().getDebitoParcelaTributo().getTributo());

        return dto;
    }

    /**
     * Copies the same keys as fromWithoutValue, then the amounts as the entity returns them, nulls
     * included.
     */
    public static PagamentoDebitoPorTributoDTO of(PagamentoDebito pagamentoDebito) {
        PagamentoDebitoPorTributoDTO dto = new PagamentoDebitoPorTributoDTO();

        dto.setIdDebito(pagamentoDebito.getId().getDebitoParcelaTributo().getIdDebito());
        dto.setTipoCadastro(pagamentoDebito.getId().getDebitoParcelaTributo().getTipoCadastro());
        dto.setCadastroGeral(pagamentoDebito.getId().getDebitoParcelaTributo().getCadastroGeral());
        dto.setExercicioDebito(pagamentoDebito.getId().getDebitoParcelaTributo().getExercicio());
        dto.setDivida(pagamentoDebito.getId().getDebitoParcelaTributo().getDivida());
        dto.setSubDivida(pagamentoDebito.getId().getDebitoParcelaTributo().getSubDivida());
        dto.setParcela(pagamentoDebito.getId().getDebitoParcelaTributo().getParcela());
        dto.setTributo(pagamentoDebito.getId().getDebitoParcelaTributo().getTributo());


        // Valor pago is the sum of valorPago and valorPagoMaior, so 100.00 paid plus 5.00 overpaid
        // gives 105.00, and both getters must return non-null because add is called on them.
        dto.setValorPrincipal(pagamentoDebito.getValorPrincipal());
        dto.setValorCorrecao(pagamentoDebito.getValorCorrecao());
        dto.setValorJuros(pagamentoDebito.getValorJuros());
        dto.setValorMulta(pagamentoDebito.getValorMulta());
        dto.setValorDesconto(pagamentoDebito.getValorDesconto());
        dto.setValorCalculado(pagamentoDebito.getValorCalculado());
        // valor pago inclui o que foi pago a maior
        dto.setValorPago(pagamentoDebito.getValorPago().add(pagamentoDebito.getValorPagoMaior()));
        dto.setValorDevolvido(pagamentoDebito.getValorDevolvido());

        return dto;
    }

    /**
     * Sums juros, multa and correcao, leaving out principal and discount, so 2.00 + 1.50 + 0.50
     * gives 4.00; any of the three set to null throws NullPointerException.
     */
    public BigDecimal getValorAcrescimos() {
        return this.valorJuros.add(this.valorMulta).add(this.valorCorrecao);
    }
}

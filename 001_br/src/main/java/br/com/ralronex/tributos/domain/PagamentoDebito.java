/*
 * JPA entity for table TRIBPAGAMENTODEBITO that records the amounts of one debt installment
 * settled by a boleto payment. It is keyed by the composite PagamentoDebitoId. The from factory
 * builds it from a BoletoDebito, and the derived getters compute totals from the itemized
 * principal, interest, fine, correction and discount fields. Equality is based on the id alone.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.SituacaoLegal;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "TRIBPAGAMENTODEBITO")
@Data
@EqualsAndHashCode(of = "id")
public class PagamentoDebito implements EloEntity<PagamentoDebitoId> {

    @EmbeddedId
    private PagamentoDebitoId id;

    private BigDecimal valorCalculado = BigDecimal.ZERO;

    private BigDecimal valorJuros = BigDecimal.ZERO;

    private BigDecimal valorMulta = BigDecimal.ZERO;

    private BigDecimal valorCorrecao = BigDecimal.ZERO;

    private BigDecimal valorPrincipal = BigDecimal.ZERO;

    private BigDecimal valorDesconto = BigDecimal.ZERO;

    private BigDecimal valorPago = BigDecimal.ZERO;

    private Boolean estorno = Boolean.FALSE;

    private BigDecimal valorPagoMaior = BigDecimal.ZERO;

    private SituacaoLegal situacaoLegal;

    private LocalDate dataEstorno;

    private BigDecimal valorDevolvido = BigDecimal.ZERO;

    private Boolean devolvido = Boolean.FALSE;

    private BigDecimal valorPagoMenor = BigDecimal.ZERO;

    private BigDecimal tempValorPago = BigDecimal.ZERO;

    private BigDecimal valorDescontoAux = BigDecimal.ZERO;

    private BigDecimal valorAux = BigDecimal.ZERO;

    private BigDecimal valorAtualizacao = BigDecimal.ZERO;

    private BigDecimal valorDescontoPrincipal = BigDecimal.ZERO;

    private BigDecimal valorDescontoJuros = BigDecimal.ZERO;

    private BigDecimal valorDescontoMulta = BigDecimal.ZERO;

    private BigDecimal valorDescontoCorrecao = BigDecimal.ZERO;

    /**
     * The column name is mapped explicitly because it differs from the field name. This discount
     * is not part of getValorTotalDesconto.
     */
    @Column(name = "valorDescontoJurosFinan")
    private BigDecimal valorDescontoJurosFinanciamento = BigDecimal.ZERO;

    /**
     * Sums only the four itemized discounts; the separate valorDesconto field is not included.
     */
    public BigDecimal getValorTotalDesconto() {
        return getValorDescontoPrincipal()
                .add(getValorDescontoJuros())
                .add(getValorDescontoMulta())
                .add(getValorDescontoCorrecao());
    }

    /**
     * Gross amount minus itemized discounts. Example: principal 100, correction 5, interest 2,
     * fine 3 and discounts of 4 give 106.
     */
    public BigDecimal getValorTotal() {
        return getValorPrincipal()
                .add(getValorCorrecao())
                .add(getValorJuros())
                .add(getValorMulta())
                .subtract(getValorTotalDesconto());

    }


    /**
     * Reads the fields directly rather than through getters, so a null in either field throws.
     */
    public BigDecimal getValorPrincipalComDesconto() {
        return valorPrincipal.subtract(valorDescontoPrincipal);
    }

    public BigDecimal getValorMultaComDesconto() {
        return valorMulta.subtract(valorDescontoMulta);
    }

    public BigDecimal getValorJurosComDesconto() {
        return valorJuros.subtract(valorDescontoJuros);
    }

    public BigDecimal getValorCorrecaoComDesconto() {
        return valorCorrecao.subtract(valorDescontoCorrecao);
    }

    /**
     * Builds the key from the boleto's installment record plus the given payment id. The
     * "Acrescimo" amounts from the boleto fill the components. valorCalculado and valorPago both
     * receive the boleto total with surcharges, so a new record starts fully paid. estorno,
     * devolvido and the other amounts keep their defaults. The situacaoLegal lookup walks
     * boletoDebito.getId() down to the parcel, and every link in that chain must be non-null.
     */
    public static PagamentoDebito from(BoletoDebito boletoDebito, Long idPagamentoBoleto) {

        PagamentoDebitoId pagamentoDebitoId = new PagamentoDebitoId();
        pagamentoDebitoId.setDebitoParcelaTributo(boletoDebito.getId().getDebitoParcelaTributo());
        pagamentoDebitoId.setIdPagamentoBoleto(idPagamentoBoleto);

        PagamentoDebito pagamentoDebito = new PagamentoDebito();
        pagamentoDebito.setId(pagamentoDebitoId);
        pagamentoDebito.setValorPrincipal(boletoDebito.getValorPrincipalAcrescimo());
        pagamentoDebito.setValorJuros(boletoDebito.getValorJurosAcrescimo());
        pagamentoDebito.setValorMulta(boletoDebito.getValorMultaAcrescimo());
        pagamentoDebito.setValorCorrecao(boletoDebito.getValorCorrecaoAcrescimo());
        pagamentoDebito.setValorCalculado(boletoDebito.getValorTotalComAcrescimos());
        pagamentoDebito.setValorPago(boletoDebito.getValorTotalComAcrescimos());
        pagamentoDebito.setValorDesconto(boletoDebito.getValorDesconto());

        pagamentoDebito.setValorDescontoPrincipal(boletoDebito.getValorDescontoPrincipal());
        pagamentoDebito.setValorDescontoJuros(boletoDebito.getValorDescontoJuros());
        pagamentoDebito.setValorDescontoMulta(boletoDebito.getValorDescontoMulta());
        pagamentoDebito.setValorDescontoCorrecao(boletoDebito.getValorDescontoCorrecao());
        pagamentoDebito.setSituacaoLegal(boletoDebito.getId().getDebitoParcelaTributo().getDebitoParcela().getSituacaoLegal());

        return pagamentoDebito;
    }

    /**
     * Clears interest, fine, correction and every listed discount, but leaves valorPrincipal,
     * valorCalculado and valorPago as they were. Afterwards getValorTotal equals valorPrincipal.
     */
    public void zeraAcrescimosEDescontos() {
        this.valorJuros             = BigDecimal.ZERO;
        this.valorMulta             = BigDecimal.ZERO;
        this.valorCorrecao          = BigDecimal.ZERO;
        this.valorDesconto          = BigDecimal.ZERO;
        this.valorDescontoPrincipal = BigDecimal.ZERO;
        this.valorDescontoJuros     = BigDecimal.ZERO;
        this.valorDescontoMulta     = BigDecimal.ZERO;
        this.valorDescontoCorrecao  = BigDecimal.ZERO;
    }
}

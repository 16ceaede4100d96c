/*
 * Entity for TRIBBLOQUETODEBITO: one row per boleto and parcela-tributo, keyed by BoletoDebitoID,
 * holding principal, juros, multa and correção with one discount for each. Four static of
 * factories build rows: the open-debit and special-boleto ones copy values as given, while the
 * negotiated and grouped-tributo ones scale every value by a percentage through proporcional. The
 * transient Acrescimo fields start at zero and must be filled by the caller before
 * getValorTotalComAcrescimos is read; add merges two instances field by field, transient ones
 * included, into a new keyless instance.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.AgrupamentoTributosDTO;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.DebitoPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.boleto.BoletoEspecialDebitoDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Parcela-tributo cobrada por um boleto, com os valores do boleto para ela. Os valores com
 * acréscimos não são gravados: são calculados para a data do pagamento (ver
 * BloquetoService.calcularAcrescimos).
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "TRIBBLOQUETODEBITO")
public class BoletoDebito implements EloEntity<BoletoDebitoID>, Serializable {

    /**
     * Divisor that turns a percentage on the 0 to 100 scale into a fraction inside proporcional.
     */
    private static final BigDecimal CEM = BigDecimal.valueOf(100);
    /**
     * Scale of proporcional's result, i.e. whole cents.
     */
    private static final int CASAS_DECIMAIS = 2;

    /**
     * The key includes the parcela-tributo, so one boleto holds at most one row per
     * parcela-tributo.
     */
    @EmbeddedId
    private BoletoDebitoID id;

    /**
     * Every amount starts at zero so a new instance totals zero; the totals call add on each
     * field, so none may be null when they run.
     */
    private BigDecimal valorPrincipal = BigDecimal.ZERO;

    private BigDecimal valorJuros = BigDecimal.ZERO;

    private BigDecimal valorMulta = BigDecimal.ZERO;

    private BigDecimal valorCorrecao = BigDecimal.ZERO;

    /**
     * Each discount is subtracted in both totals: from the stored values in getValorTotal and from
     * the calculated ones in getValorTotalComAcrescimos.
     */
    private BigDecimal valorDescontoPrincipal = BigDecimal.ZERO;

    private BigDecimal valorDescontoJuros = BigDecimal.ZERO;

    private BigDecimal valorDescontoMulta = BigDecimal.ZERO;

    private BigDecimal valorDescontoCorrecao = BigDecimal.ZERO;

    /**
     * Transient and JSON-ignored: never stored, never serialized, and zero after loading from the
     * database until the caller sets it.
     */
    @Transient
    @JsonIgnore
    private BigDecimal valorPrincipalAcrescimo = BigDecimal.ZERO;

    @Transient
    @JsonIgnore
    private BigDecimal valorJurosAcrescimo = BigDecimal.ZERO;

    @Transient
    @JsonIgnore
    private BigDecimal valorMultaAcrescimo = BigDecimal.ZERO;

    /**
     * Like the other three Acrescimo fields, it is carried across add but not across a reload.
     */
    @Transient
    @JsonIgnore
    private BigDecimal valorCorrecaoAcrescimo = BigDecimal.ZERO;

    /**
     * The four discounts together.
     */
    public BigDecimal getValorTotalDesconto() {
        // Example: discounts of 5.00, 1.00, 0.50 and 0.00 give 6.50.
        return valorDescontoPrincipal.add(valorDescontoJuros).add(valorDescontoMulta).add(valorDescontoCorrecao);
    }

    /**
     * Returns the same total as getValorTotalDesconto, exposed as a second property named
     * valorDesconto.
     */
    public BigDecimal getValorDesconto() {
        return getValorTotalDesconto();
    }

    /**
     * Stored principal and acréscimos less the discounts.
     */
    public BigDecimal getValorTotal() {
        // Example: principal 100.00, juros 2.00, multa 10.00, correção 3.00 and discounts of 6.50
        // give 115.00 less 6.50, i.e. 108.50.
        return valorPrincipal.add(valorJuros).add(valorMulta).add(valorCorrecao).subtract(getValorTotalDesconto());
    }

    /**
     * The values calculated for the payment date less the discounts. The calculated values must
     * have been set first.
     */
    public BigDecimal getValorTotalComAcrescimos() {
        // With nothing set, the four terms are zero, so discounts of 6.50 return -6.50 rather than
        // an error.
        return valorPrincipalAcrescimo.add(valorJurosAcrescimo).add(valorMultaAcrescimo).add(valorCorrecaoAcrescimo)
            .subtract(getValorTotalDesconto());
    }

    /**
     * A new instance, without id, holding the sums of every value of this one and the other. Used
     * to total the debits of a boleto.
     */
    public BoletoDebito add(BoletoDebito outro) {
        // The sum has no id, so it only carries totals.
        final BoletoDebito soma = new BoletoDebito();
        soma.valorPrincipal = valorPrincipal.add(outro.getValorPrincipal());
        soma.valorJuros = valorJuros.add(outro.getValorJuros());
        soma.valorMulta = valorMulta.add(outro.getValorMulta());
        soma.valorCorrecao = valorCorrecao.add(outro.getValorCorrecao());
        soma.valorDescontoPrincipal = valorDescontoPrincipal.add(outro.getValorDescontoPrincipal());
        soma.valorDescontoJuros = valorDescontoJuros.add(outro.getValorDescontoJuros());
        soma.valorDescontoMulta = valorDescontoMulta.add(outro.getValorDescontoMulta());
        soma.valorDescontoCorrecao = valorDescontoCorrecao.add(outro.getValorDescontoCorrecao());
        // Transient values are summed too, so the total with acréscimos is right only if every
        // operand had them set.
        soma.valorPrincipalAcrescimo = valorPrincipalAcrescimo.add(outro.getValorPrincipalAcrescimo());
        soma.valorJurosAcrescimo = valorJurosAcrescimo.add(outro.getValorJurosAcrescimo());
        soma.valorMultaAcrescimo = valorMultaAcrescimo.add(outro.getValorMultaAcrescimo());
        soma.valorCorrecaoAcrescimo = valorCorrecaoAcrescimo.add(outro.getValorCorrecaoAcrescimo());
        return soma;
    }

    /**
     * The debit of an open parcela-tributo, with the values calculated for the boleto.
     */
    public static BoletoDebito of(Bloqueto boleto, DebitoParcelaTributo debitoParcelaTributo, DebitoEmAbertoDTO debito) {
        final BoletoDebito boletoDebito = new BoletoDebito();
        // The key copies entidade, exercício and number from the boleto; a boleto not yet numbered
        // leaves the number null in the key.
        boletoDebito.setId(BoletoDebitoID.of(boleto, debitoParcelaTributo));
        // Values are copied without rounding or scaling, and the Acrescimo fields stay at zero.
        boletoDebito.setValorPrincipal(debito.getValorPrincipal());
        boletoDebito.setValorJuros(debito.getValorJuros());
        boletoDebito.setValorMulta(debito.getValorMulta());
        boletoDebito.setValorCorrecao(debito.getValorCorrecao());
        boletoDebito.setValorDescontoPrincipal(debito.getValorDescontoPrincipal());
        boletoDebito.setValorDescontoJuros(debito.getValorDescontoJuros());
        boletoDebito.setValorDescontoMulta(debito.getValorDescontoMulta());
        boletoDebito.setValorDescontoCorrecao(debito.getValorDescontoCorrecao());
        return boletoDebito;
    }

    /**
     * The debit of a special boleto. The parcela-tributo is referenced by its id only.
     */
    public static BoletoDebito of(Bloqueto boleto, BoletoEspecialDebitoDTO debito) {
        final BoletoDebito boletoDebito = new BoletoDebito();
        // referencia supplies a DebitoParcelaTributo that carries only the id, which is what the
        // key's join column needs; no query is made here.
        boletoDebito.setId(BoletoDebitoID.of(boleto, referencia(debito.getIdDebitoParcelaReceita())));
        boletoDebito.setValorPrincipal(debito.getValorPrincipal());
        boletoDebito.setValorJuros(debito.getValorJuros());
        boletoDebito.setValorMulta(debito.getValorMulta());
        boletoDebito.setValorCorrecao(debito.getValorCorrecao());
        boletoDebito.setValorDescontoPrincipal(debito.getValorDescontoPrincipal());
        boletoDebito.setValorDescontoJuros(debito.getValorDescontoJuros());
        boletoDebito.setValorDescontoMulta(debito.getValorDescontoMulta());
        boletoDebito.setValorDescontoCorrecao(debito.getValorDescontoCorrecao());
        return boletoDebito;
    }

    /**
     * The share of a negotiated debit paid by the boleto: each value times the percentage (0 to
     * 100), rounded to cents. The caller adjusts the rounding difference.
     */
    public static BoletoDebito of(Bloqueto boleto, DebitoPagamentoNegociadoDTO debito, BigDecimal percentual) {
        final BoletoDebito boletoDebito = new BoletoDebito();
        boletoDebito.setId(BoletoDebitoID.of(boleto, referencia(debito.getIdDebitoParcelaReceita())));
        // Example: principal 333.33 at 50 gives 16666.50 / 100 = 166.665, rounded HALF_UP to
        // 166.67; two such halves total 333.34, which is the extra cent the caller has to adjust.
        boletoDebito.setValorPrincipal(proporcional(debito.getValorPrincipal(), percentual));
        boletoDebito.setValorJuros(proporcional(debito.getValorJuros(), percentual));
        boletoDebito.setValorMulta(proporcional(debito.getValorMulta(), percentual));
        boletoDebito.setValorCorrecao(proporcional(debito.getValorCorrecao(), percentual));
        // Discounts are scaled by the same percentage, so the share's getValorTotal follows
        // percentual of the debit's net total, within the per-field rounding.
        boletoDebito.setValorDescontoPrincipal(proporcional(debito.getValorDescontoPrincipal(), percentual));
        boletoDebito.setValorDescontoJuros(proporcional(debito.getValorDescontoJuros(), percentual));
        boletoDebito.setValorDescontoMulta(proporcional(debito.getValorDescontoMulta(), percentual));
        boletoDebito.setValorDescontoCorrecao(proporcional(debito.getValorDescontoCorrecao(), percentual));
        return boletoDebito;
    }

    /**
     * Same as the negotiated debit, for one tributo of a grouped parcela.
     */
    public static BoletoDebito of(Bloqueto boleto, AgrupamentoTributosDTO tributo, BigDecimal percentual) {
        final BoletoDebito boletoDebito = new BoletoDebito();
        // The grouped tributo gets its own row under its own parcela-tributo id, rounded per field
        // exactly as in the negotiated case.
        boletoDebito.setId(BoletoDebitoID.of(boleto, referencia(tributo.getIdDebitoParcelaReceita())));
        boletoDebito.setValorPrincipal(proporcional(tributo.getValorPrincipal(), percentual));
        boletoDebito.setValorJuros(proporcional(tributo.getValorJuros(), percentual));
        boletoDebito.setValorMulta(proporcional(tributo.getValorMulta(), percentual));
        boletoDebito.setValorCorrecao(proporcional(tributo.getValorCorrecao(), percentual));
        boletoDebito.setValorDescontoPrincipal(proporcional(tributo.getValorDescontoPrincipal(), percentual));
        boletoDebito.setValorDescontoJuros(proporcional(tributo.getValorDescontoJuros(), percentual));
        boletoDebito.setValorDescontoMulta(proporcional(tributo.getValorDescontoMulta(), percentual));
        boletoDebito.setValorDescontoCorrecao(proporcional(tributo.getValorDescontoCorrecao(), percentual));
        return boletoDebito;
    }

    /**
     * Only the id is set, so any reader of other fields of this reference sees their defaults.
     */
    private static DebitoParcelaTributo referencia(Long idDebitoParcelaTributo) {
        final DebitoParcelaTributo debitoParcelaTributo = new DebitoParcelaTributo();
        debitoParcelaTributo.setId(idDebitoParcelaTributo);
        return debitoParcelaTributo;
    }

    /**
     * Multiplies before dividing, so rounding happens once, at two places HALF_UP. For example,
     * 12.5 at 100 gives 12.50, and a null value or percentual throws NullPointerException.
     */
    private static BigDecimal proporcional(BigDecimal valor, BigDecimal percentual) {
        return valor.multiply(percentual).divide(CEM, CASAS_DECIMAIS, RoundingMode.HALF_UP);
    }
}

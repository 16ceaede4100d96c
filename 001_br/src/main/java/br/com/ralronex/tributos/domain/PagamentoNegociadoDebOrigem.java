/*
 * Records how much of one parcel a negotiated payment abated and how much remains, keyed by the
 * payment-and-parcel pair in an embedded id. from copies the status and amounts from a DTO. The
 * caller then sets the payment and the parcel, which are written into the key. The two status
 * checks tell whether the parcel was settled in full or in part, and JSON output leaves them out.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.DebitoPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.StatusPagamentoNegociado;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Parcela de origem abatida por um pagamento negociado, total ou parcialmente, com os valores
 * abatido e restante.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "status"})
@Entity
@Table(name = "tribpgtonegociadodeborigem")
public class PagamentoNegociadoDebOrigem implements EloEntity<PagamentoNegociadoDebOrigemId>, Serializable {

    // The key is created with the entity, so the two setters below can write into it without a
    // null check.
    @EmbeddedId
    private PagamentoNegociadoDebOrigemId id = new PagamentoNegociadoDebOrigemId();

    // The status is stored as the enum constant's name, in a column of at most 10 characters.
    @Enumerated(EnumType.STRING)
    @Column(length = 10)
    private StatusPagamentoNegociado status;

    // Both amounts start at zero rather than null. from overwrites them with the DTO's values,
    // which may be null.
    private BigDecimal valorAbatido = BigDecimal.ZERO;

    private BigDecimal valorRestante = BigDecimal.ZERO;

    public void setPagamentoNegociado(PagamentoNegociado pagamentoNegociado) {
        id.setPagamentoNegociado(pagamentoNegociado);
    }

    public void setParcela(DebitoParcela parcela) {
        id.setDebitoParcela(parcela);
    }

    @JsonIgnore
    public boolean isTotalmenteBaixado() {
        // equals is called on the constant, so a null status gives false here and in the partial
        // check.
        return StatusPagamentoNegociado.TOTAL.equals(status);
    }

    @JsonIgnore
    public boolean isParcialmenteBaixado() {
        return StatusPagamentoNegociado.PARCIAL.equals(status);
    }

    /**
     * The origin with the abatement of the given debit; payment and parcela are set apart.
     */
    public static PagamentoNegociadoDebOrigem from(DebitoPagamentoNegociadoDTO debito) {
        final PagamentoNegociadoDebOrigem origem = new PagamentoNegociadoDebOrigem();
        origem.setStatus(debito.getStatus());
        origem.setValorAbatido(debito.getValorAbatido());
        origem.setValorRestante(debito.getValorRestante());
        return origem;
    }
}

/*
 * Composite key embedded by the entity that links a negotiated payment to one debt installment.
 * Two keys are equal only when both the payment and the installment match. JPA requires such key
 * classes to be Serializable and to compare by value.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Chave da parcela de origem de um pagamento negociado: o pagamento e a parcela abatida.
 */
@Getter
@Setter
@EqualsAndHashCode(of = {"pagamentoNegociado", "debitoParcela"})
@ToString(of = "debitoParcela")
@Embeddable
public class PagamentoNegociadoDebOrigemId implements Serializable {

    // Jackson skips this field, so a serialized key carries only the installment, though equals
    // and hashCode still compare it.
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumn(name = "pgtonegociado", referencedColumnName = "pgtonegociado")
    private PagamentoNegociado pagamentoNegociado;

    @ManyToOne
    @JoinColumn(name = "iddebitoparcela", referencedColumnName = "iddebitoparcela")
    private DebitoParcela debitoParcela;

}

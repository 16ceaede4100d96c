/*
 * Embeddable key of an AcertoPagamento item: the owning acerto, loaded lazily, plus the item's
 * sequence. equals and hashCode use both parts, while toString prints only the sequence, so
 * printing the key does not touch the lazy acerto.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Chave do item de acerto de pagamento: o acerto ao qual pertence e a sequência do item nele.
 */
@Embeddable
@Data
@EqualsAndHashCode(of = {"acertoPagamento", "sequencia"})
@ToString(of = "sequencia")
public class AcertoPagamentoItemId implements Serializable {

    // The join column is not updatable, so changes to this reference are left out of SQL UPDATEs;
    // JsonIgnore keeps the lazy reference out of JSON.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idacertopagamento", referencedColumnName = "idacertopagamento", updatable = false)
    @JsonIgnore
    @MetaModelIgnore
    private AcertoPagamento acertoPagamento;

    @NotNull(message = "Sequência é obrigatória no item do acerto de pagamento")
    private Long sequencia;

}

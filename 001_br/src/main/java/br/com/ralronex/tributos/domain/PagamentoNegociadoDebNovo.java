/*
 * Records one new debit created by a negotiated payment. It links the new parcel to the origin
 * parcel whose balance it carries, with a status and a note.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Débito novo gerado por um pagamento negociado com o saldo de uma parcela de origem.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "situacao"})
@Entity
@Table(name = "tribpgtonegociadodebnovo")
public class PagamentoNegociadoDebNovo implements EloEntity<Long>, Serializable {

    // The key column is idkey, which is separate from the pgtonegociado column that ties the row
    // to its payment.
    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * The negotiated payment's id. The column is written through the payment's list.
     */
    @Column(name = "pgtonegociado", insertable = false, updatable = false)
    private Long pgtonegociado;

    private SituacaoPagNegociadoNovo situacao;

    @Length(max = 4000)
    private String observacao;

    // Both associations point at DebitoParcela's iddebitoparcela through different columns:
    // iddebitoparcelanovo here for the new debit, and iddebitoparcelaorigem below for the origin.
    @ManyToOne
    @JoinColumn(name = "iddebitoparcelanovo", referencedColumnName = "iddebitoparcela")
    private DebitoParcela debitoNovo;

    @ManyToOne
    @JoinColumn(name = "iddebitoparcelaorigem", referencedColumnName = "iddebitoparcela")
    private DebitoParcela debitoOrigem;

}

/*
 * Ties one reversal to one batch of reversals under a surrogate id of its own.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Estorno de pagamento que faz parte de um lote de estornos.
 */
@Getter
@Setter
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "TRIBESTORNOPAGAMENTOLOTEITEM")
public class EstornoPagamentoLoteItem implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S05ESTORNOPAGAMENTOLOTEITEM")
    private Long id;

    /**
     * Unlike the link in EstornoPagamentoItem, both links here own their columns. Assigning lote
     * and estornoPagamento is therefore what writes idestornopagamentolote, entidade, exercicio
     * and estorno.
     */
    @ManyToOne
    @JoinColumn(name = "idestornopagamentolote", referencedColumnName = "idestornopagamentolote")
    private EstornoPagamentoLote lote;

    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "estorno", referencedColumnName = "estorno")
    })
    private EstornoPagamento estornoPagamento;

}

/*
 * Records each parcel-tribute paid by a reversed boleto, keyed by the reversal's entidade,
 * exercício and estorno plus a sequence. The key columns are written through the embedded id. The
 * estornoPagamento link reuses those columns read-only, so an item is tied to its reversal by
 * filling the id, not by assigning the link.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Item de um estorno de pagamento: cada parcela-tributo paga pelo boleto estornado.
 */
@Getter
@Setter
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "TRIBESTORNOPAGAMENTOITEM")
public class EstornoPagamentoItem implements EloEntity<EstornoPagamentoItemId>, Serializable {

    @EmbeddedId
    private EstornoPagamentoItemId id;

    /**
     * Both are plain ids, not mapped links, so loading an item loads neither the payment nor the
     * parcel-tribute.
     */
    private Long idPagamentoBoleto;

    private Long idDebitoParcelaTributo;

    /**
     * The key columns belong to the id, so this link is read-only.
     */
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", insertable = false, updatable = false),
        @JoinColumn(name = "estorno", referencedColumnName = "estorno", insertable = false, updatable = false)
    })
    private EstornoPagamento estornoPagamento;

}

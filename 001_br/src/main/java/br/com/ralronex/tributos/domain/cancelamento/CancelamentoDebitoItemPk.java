/*
 * Composite key of a cancellation item, built from two lazy many-to-one links: one to the
 * cancellation and one to the parcel tax. The key columns are therefore the foreign keys, and
 * Lombok's equals and hash compare both linked entities.
 */
package br.com.ralronex.tributos.domain.cancelamento;

import br.com.ralronex.tributos.domain.DebitoParcelaTributo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An item of a cancellation is keyed by the cancellation and the parcel tax it cancels.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class CancelamentoDebitoItemPk implements Serializable {

    /**
     * Skipped by toString, and its itens ignored by Jackson, so printing or serializing a key does
     * not walk back through the cancellation's items.
     */
    @ToString.Exclude
    @JsonIgnoreProperties("itens")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            // These match the three key columns of CancelamentoDebitoPk.
            @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
            @JoinColumn(name = "cancelamentodebito", referencedColumnName = "cancelamentodebito")
    })
    private CancelamentoDebito cancelamentoDebito;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddebitoparcelareceita", referencedColumnName = "iddebitoparcelareceita")
    private DebitoParcelaTributo debitoParcelaTributo;
}

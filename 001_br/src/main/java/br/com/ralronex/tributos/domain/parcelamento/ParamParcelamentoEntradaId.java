/*
 * Composite key of an entry option: the owning instalment parameter together with the entry
 * number. Lombok's equals and hashCode compare both fields through their own equals, so two keys
 * match only when both parts match.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Key of an entry option of an instalment parameter.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ParamParcelamentoEntradaId implements Serializable {

    /**
     * Left out of toString and hidden from JSON, so printing or serializing a key does not load
     * the lazy parameter; the join column may not be null.
     */
    @JsonIgnore
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idparametroparcelamento", referencedColumnName = "idparametroparcelamento", nullable = false)
    private ParamParcelamento parametroParcelamento;

    /**
     * Number of the entry within the parameter (1, 2, ...).
     */
    private Long entrada;
}

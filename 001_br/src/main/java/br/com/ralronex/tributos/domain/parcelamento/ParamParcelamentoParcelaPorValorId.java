/*
 * Composite key of a value range: the owning parameter plus a sequence, compared field by field by
 * Lombok's equals and hashCode.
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
 * Key of a value range of an instalment parameter.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ParamParcelamentoParcelaPorValorId implements Serializable {

    /**
     * Kept out of toString and JSON, so printing or serializing a key does not load the lazy
     * parameter; the join column may not be null.
     */
    @JsonIgnore
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idparametroparcelamento", referencedColumnName = "idparametroparcelamento", nullable = false)
    private ParamParcelamento parametroParcelamento;

    private Long sequencia;
}

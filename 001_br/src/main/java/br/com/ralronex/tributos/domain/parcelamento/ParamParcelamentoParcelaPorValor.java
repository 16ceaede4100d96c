/*
 * Maps a value-range row of TRIBPARAMPARCELAMENTOVALOR, keyed by parameter and sequence through an
 * embedded id.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Largest number of instalments an instalment parameter allows when the negotiated total lies
 * between valorInicial and valorFinal.
 */
@Entity
@Table(name = "TRIBPARAMPARCELAMENTOVALOR")
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString
public class ParamParcelamentoParcelaPorValor implements EloEntity<ParamParcelamentoParcelaPorValorId>, Serializable {

    /**
     * Equality and hash code use only this key.
     */
    @EmbeddedId
    private ParamParcelamentoParcelaPorValorId id;

    /**
     * Both bounds default to zero on a new row.
     */
    private BigDecimal valorInicial = BigDecimal.ZERO;

    private BigDecimal valorFinal = BigDecimal.ZERO;

    /**
     * Left null by default, unlike the two bounds.
     */
    private Long numeroMaximoParcelas;
}

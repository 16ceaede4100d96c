/*
 * Persists the amounts of one debt parcela-tributo listed in a comunicado, keyed by
 * ComunicadoDebitoId, which ties the row to the comunicado's cadastro.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Parcela-tributo informada num comunicado, com os valores na data da geração.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "TribComunicadoDebito")
public class ComunicadoDebito implements EloEntity<ComunicadoDebitoId>, Serializable {

    @EmbeddedId
    private ComunicadoDebitoId id;

    /**
     * All four amounts start at zero rather than null, so sums over a new row need no null checks
     * unless a setter stores null.
     */
    private BigDecimal valorPrincipal = BigDecimal.ZERO;

    private BigDecimal valorJuros = BigDecimal.ZERO;

    private BigDecimal valorMulta = BigDecimal.ZERO;

    private BigDecimal valorCorrecao = BigDecimal.ZERO;

}

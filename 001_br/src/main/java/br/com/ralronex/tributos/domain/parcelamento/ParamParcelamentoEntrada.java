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
 * An entry (down payment) option of an instalment parameter: the percentage of the selected total
 * paid as entry, or, when entradaValorNegociado is set, a negotiated value paid in one go.
 */
@Entity
@Table(name = "TRIBPARAMPARCELAMENTOENTRADA")
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString
public class ParamParcelamentoEntrada implements EloEntity<ParamParcelamentoEntradaId>, Serializable {

    @EmbeddedId
    private ParamParcelamentoEntradaId id;

    private BigDecimal percentualEntrada = BigDecimal.ZERO;

    private Boolean entradaValorNegociado = Boolean.FALSE;
}

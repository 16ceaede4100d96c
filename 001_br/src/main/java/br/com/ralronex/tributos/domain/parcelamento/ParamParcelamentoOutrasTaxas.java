/*
 * Persists an extra fee row of an instalment parameter in TRIBPARAMPARCELAMENTOTAXAS and ties the
 * fee to its owning ParamParcelamento and to the Tributo charged, both loaded lazily. Identity
 * rests on the generated id, and toString leaves out both associations so that it does not load
 * them.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Tributo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A further fee (besides the expediente fee) an instalment parameter charges on the agreement:
 * its tax and value.
 */
@Entity
@Table(name = "TRIBPARAMPARCELAMENTOTAXAS")
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(exclude = {"paramParcelamento", "tributo"})
public class ParamParcelamentoOutrasTaxas implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idparamparcelamentotaxas")
    @EloSequence(sequenceName = "S05IDPARAMPARCELAMENTOTAXAS", applyOnMerge = true)
    private Long id;

    // Mandatory owner; JsonIgnore keeps serialization from walking back into the parameter.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idparametroparcelamento", referencedColumnName = "idparametroparcelamento", nullable = false)
    private ParamParcelamento paramParcelamento;

    // Joined on the tributo's id column. That join column is nullable by default, so a fee row can
    // be stored without a tax.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtributo", referencedColumnName = "id")
    private Tributo tributo;

    // Starts at zero on a new row.
    private BigDecimal valor = BigDecimal.ZERO;
}

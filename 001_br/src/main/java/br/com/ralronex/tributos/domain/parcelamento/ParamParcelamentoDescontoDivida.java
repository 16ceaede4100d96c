/*
 * Persists one debt-specific discount row of an instalment parameter in
 * TRIBPARAMPARCELAMENTODESCDIV and links it lazily to its ParamParcelamento and its Divida. Lombok
 * builds the accessors, a no-argument constructor, equality by id only and a toString that leaves
 * out both associations, so printing a row does not load the lazy proxies.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Divida;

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
 * Discount an instalment parameter grants on the debts of one dívida, as percentages of principal,
 * juros, multa and correção.
 */
@Entity
@Table(name = "TRIBPARAMPARCELAMENTODESCDIV")
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(exclude = {"parametroParcelamento", "divida"})
public class ParamParcelamentoDescontoDivida implements EloEntity<Long>, Serializable {

    // Generated from sequence S05IDPARAMPARCELAMENTODESCDIV through EloSequence, with applyOnMerge
    // set.
    @Id
    @Column(name = "idparamparcelamentodescdiv")
    @EloSequence(sequenceName = "S05IDPARAMPARCELAMENTODESCDIV", applyOnMerge = true)
    private Long id;

    // Required owner. It is hidden from JSON so that serializing a discount does not walk back
    // into the parameter.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idparametroparcelamento", referencedColumnName = "idparametroparcelamento", nullable = false)
    private ParamParcelamento parametroParcelamento;

    // The join column is nullable by default, so a row may exist without a dívida.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddivida")
    private Divida divida;

    // Each of the four percentages starts at zero, so a new row grants nothing on any part until
    // it is set.
    private BigDecimal percentualDescontoPrincipal = BigDecimal.ZERO;

    private BigDecimal percentualDescontoJuros = BigDecimal.ZERO;

    private BigDecimal percentualDescontoMulta = BigDecimal.ZERO;

    private BigDecimal percentualDescontoCorrecao = BigDecimal.ZERO;
}

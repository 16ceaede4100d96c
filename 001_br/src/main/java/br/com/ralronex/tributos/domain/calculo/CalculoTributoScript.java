/*
 * Script line of a tax calculation setting. It works like the assessment line but is owned by a
 * CalculoTributo, and it can report the code of the tax whose script holds it.
 */
package br.com.ralronex.tributos.domain.calculo;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A line of the script of a tax calculation setting.
 */
@Entity
@Table(name = "calculotributoscript")
@Getter
@Setter
@EqualsAndHashCode(of = "id", callSuper = false)
@ToString(of = "id")
public class CalculoTributoScript extends CalculoScriptBase implements EloEntity<Long>, Serializable {

    /**
     * Equality ignores the base-class fields (callSuper is false) and compares only this id, so
     * unsaved lines with null ids count as equal.
     */
    @Id
    @EloSequence(sequenceName = "SEQ_CALCULOTRIBUTOSCRIPT", applyOnMerge = true)
    private Long id;

    /**
     * Lazily loaded owner, hidden from JSON together with getTributo.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcalculotributo", nullable = false)
    private CalculoTributo calculoTributo;

    /**
     * Code of the tax whose script the line belongs to.
     */
    @JsonIgnore
    public String getTributo() {
        // Walks from the line to its setting and then to the tax. Both calculoTributo and its
        // tributo must be non-null, or a NullPointerException is thrown.
        return calculoTributo.getTributo().getTributo();
    }
}

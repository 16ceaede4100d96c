/*
 * Script line of a property assessment setting. The identificador, kind, expressions and dynamic
 * field come from CalculoScriptBase; this class adds its own id and the owning assessment setting.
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
 * A line of the script of a property assessment setting.
 */
@Entity
@Table(name = "calculoavaliacaoscript")
@Getter
@Setter
@EqualsAndHashCode(of = "id", callSuper = false)
@ToString(of = "id")
public class CalculoAvaliacaoScript extends CalculoScriptBase implements EloEntity<Long>, Serializable {

    /**
     * Equality and toString use only this id, since callSuper is false. Two unsaved lines, both
     * with a null id, are therefore equal.
     */
    @Id
    @EloSequence(sequenceName = "SEQ_CALCULOAVALIACAOSCRIPT", applyOnMerge = true)
    private Long id;

    /**
     * Required owner. It is hidden from JSON, so serializing a line does not lead back into the
     * setting.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcalculoavaliacao", nullable = false)
    private CalculoAvaliacao calculoAvaliacao;
}

/*
 * Child row of SaneparConfiguracao that links one kind of write-off lot to the tributo and the
 * dívida used for it. All three references are required both by bean validation and by non-null
 * columns, and all are loaded lazily. Equality is by id, and toString skips the parent, so
 * printing an entry does not load it.
 */
package br.com.ralronex.tributos.domain.sanepar;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.Tributo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Debt and tax the year's Sanepar configuration uses for one kind of write-off lot.
 */
@Entity
@Table(name = "tribsaneparconfiguracaotipo")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(exclude = "configuracao")
@NoArgsConstructor
public class SaneparConfiguracaoTipo implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDSANEPARCONFIGURACAOTIPO", applyOnMerge = true)
    private Long id;

    /**
     * Hidden from JSON, which keeps serialization from looping from parent to child and back. This
     * side holds the foreign key, so it must be set on every entry in the parent's list.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idsaneparconfiguracao", referencedColumnName = "id", nullable = false)
    private SaneparConfiguracao configuracao;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtipobaixasanepar", referencedColumnName = "id", nullable = false)
    private TipoBaixaSanepar tipo;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtributo", referencedColumnName = "id", nullable = false)
    private Tributo tributo;

    /**
     * No referencedColumnName is given, so the join uses Divida's primary key.
     */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddivida", nullable = false)
    private Divida divida;
}

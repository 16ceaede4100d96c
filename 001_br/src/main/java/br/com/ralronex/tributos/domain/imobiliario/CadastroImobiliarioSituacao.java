/*
 * Maps one step of a property's situation history to TRIBIMOBILIARIOSITUACAO. Envers audits the
 * row, while the referenced situation itself is left out of the audit.
 */
package br.com.ralronex.tributos.domain.imobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.SituacaoImobiliario;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * An entry of a property's situation history. Only the current entry has atual set; a new entry
 * takes the next sequence. The parent writes the link column.
 */
@Entity
@Table(name = "TRIBIMOBILIARIOSITUACAO")
@Audited
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroImobiliarioSituacao implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBIMOBILIARIOSITUACAO_ID", applyOnMerge = true)
    private Long id;

    /**
     * Order of the entry within the property's history. Nothing here assigns it, so the caller
     * must set the next number.
     */
    @Caption("Sequência")
    private Long sequencia;

    /**
     * Joined on the situation's own situacaoimobiliario column, not on its id. NOT_AUDITED makes
     * Envers keep only the reference in revisions.
     */
    @Caption("Situação")
    @ManyToOne
    @JoinColumn(name = "situacaoimobiliario", referencedColumnName = "situacaoimobiliario", nullable = false)
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private SituacaoImobiliario situacaoImobiliario;

    /**
     * Defaults to true, so a freshly built entry is current at once. The caller has to clear atual
     * on the previous entry to keep a single current one.
     */
    @Caption("Atual")
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean atual = Boolean.TRUE;

    /**
     * Inclusion and change are kept as dates only, without time of day.
     */
    @Caption("Data Inclusão")
    private LocalDate dataInclusao;

    @Caption("Data Alteração")
    private LocalDate dataAlteracao;

    @Caption("Usuário Inclusão")
    @Column(length = 250)
    private String usuarioInclusao;

    @Caption("Observação")
    @Column(length = 4000)
    private String observacao;
}

/*
 * Maps TRIBMOBILIARIOREGIMEFISCAL: one tax regime assigned to a business, with the dates that
 * bound it. The row has no back reference of its own. Envers audits its changes, while the
 * RegimeFiscal catalogue is referenced by key without being audited.
 */
package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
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
 * A tax regime of a business over a period. The parent writes the link column.
 */
@Entity
@Table(name = "TRIBMOBILIARIOREGIMEFISCAL")
@Audited
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroMobiliarioRegimeFiscal implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBMOBILIARIOREGIMEFISC_ID", applyOnMerge = true)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "idregimefiscal", referencedColumnName = "idregimefiscal", nullable = false)
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private RegimeFiscal regimeFiscal;

    /**
     * Start of the regime on this business. Together with dataFinal it bounds when the regime
     * applies. The class puts no constraint tying the two dates together.
     */
    private LocalDate dataInicial;

    private LocalDate dataFinal;
}

/*
 * Maps one row of TRIBMOBILIARIOHORARIOESPECIAL, which links a business cadastro to a special
 * schedule from the HorarioEspecial catalogue and adds a free-text note of up to 250 characters.
 * The id comes from the S_TRIBMOBILIARIOHORARIOESP_ID sequence. merge copies the schedule and note
 * of an incoming entry onto this row, so the existing row is updated rather than replaced.
 */
package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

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

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * A special schedule a business is allowed.
 */
@Entity
@Table(name = "TRIBMOBILIARIOHORARIOESPECIAL")
@Audited
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroMobiliarioHorarioEspecial implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBMOBILIARIOHORARIOESP_ID", applyOnMerge = true)
    private Long id;

    /**
     * Back link to the owning cadastro. It is loaded lazily and left out of JSON, so reading or
     * serializing an entry does not load or emit the parent. The column is not nullable, so the
     * entry must be attached to a cadastro before it is flushed.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBCADASTROMOBILIARIO_IDKEY", nullable = false)
    private CadastroMobiliario cadastroMobiliario;

    /**
     * Envers records only the key of the schedule, because the target is NOT_AUDITED. The
     * HorarioEspecial catalogue therefore needs no audit tables of its own.
     */
    @ManyToOne
    @JoinColumn(name = "horarioespecial", referencedColumnName = "horarioespecial", nullable = false)
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private HorarioEspecial horarioEspecial;

    @Column(length = 250)
    private String observacao;

    /**
     * Takes the values of the other entry; id and cadastro stay.
     */
    public void merge(CadastroMobiliarioHorarioEspecial cadastroMobiliarioHorarioEspecial) {
        setHorarioEspecial(cadastroMobiliarioHorarioEspecial.getHorarioEspecial());
        setObservacao(cadastroMobiliarioHorarioEspecial.getObservacao());
    }
}

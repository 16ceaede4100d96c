/*
 * Maps one activity of a business to TRIBMOBILIARIOATIVIDADE, pointing both to its business and to
 * an entry of the activity table. Envers audits the row but not the activity table. merge copies
 * the editable values from another instance onto the managed row.
 */
package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Convert;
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
 * An activity a business carries on, the main one flagged.
 */
@Entity
@Table(name = "TRIBMOBILIARIOATIVIDADE")
@Audited
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroMobiliarioAtividade implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBMOBILIARIOATIVIDADE_ID", applyOnMerge = true)
    private Long id;

    /**
     * Loaded lazily and hidden from JSON, so serializing an entry neither follows the link back to
     * the business nor touches an unloaded proxy.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBCADASTROMOBILIARIO_IDKEY", nullable = false)
    private CadastroMobiliario cadastroMobiliario;

    /**
     * Joined on Atividade's id column, which is named atividade. Only the reference is kept in
     * revisions.
     */
    @ManyToOne
    @JoinColumn(name = "atividade", referencedColumnName = "atividade", nullable = false)
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private Atividade atividade;

    /**
     * Defaults to false. Nothing here stops two entries of one business from both being marked as
     * main.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean atividadePrincipal = Boolean.FALSE;

    private Long quantidade;

    private LocalDate dataInicio;

    private LocalDate dataFim;

    /**
     * Takes the values of the other entry; id and cadastro stay.
     */
    public void merge(CadastroMobiliarioAtividade cadastroMobiliarioAtividade) {
        // The Atividade instance is shared, not copied. The business link is not taken, so the row
        // stays with its own business.
        setAtividade(cadastroMobiliarioAtividade.getAtividade());
        setAtividadePrincipal(cadastroMobiliarioAtividade.getAtividadePrincipal());
        setQuantidade(cadastroMobiliarioAtividade.getQuantidade());
        setDataInicio(cadastroMobiliarioAtividade.getDataInicio());
        setDataFim(cadastroMobiliarioAtividade.getDataFim());
    }
}

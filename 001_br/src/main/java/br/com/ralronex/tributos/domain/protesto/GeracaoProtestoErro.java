package br.com.ralronex.tributos.domain.protesto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItem;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
 * An error raised while generating protests (or updating CDA parcels) in a batch run, tied to the
 * job execution and, when it concerns one, to the CDA lot item.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "erro", "ativo"})
@NoArgsConstructor
@Entity
@Table(name = "TRIBGERACAOPROTESTOERRO")
public class GeracaoProtestoErro implements EloEntity<Long> {

    @Id
    @EloSequence(sequenceName = "s05idgeracaoprotestoerro")
    private Long id;

    @Column(length = 4000)
    private String erro;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idlotecdaitem", referencedColumnName = "id")
    @JsonIgnore
    @MetaModelIgnore
    private LoteCdaItem loteCdaItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idjobsimulacao", referencedColumnName = "job_execution_id")
    @JsonIgnore
    private BatchJobExecution batchJobExecutionSimulacao;

    private Boolean ativo = Boolean.TRUE;

    /**
     * Cuts the message to the column's 4000 characters.
     */
    public void setErro(String erro) {
        this.erro = erro != null && erro.length() > 4000 ? erro.substring(0, 4000) : erro;
    }
}

/*
 * JPA entity for a lot of CDA items, recording who simulated, generated and printed it and when.
 * Deletion is soft: removing a lot updates excluido instead of deleting the row, and every query
 * sees only rows where excluido is 'N'. The lot owns its items, which in turn own their details.
 * Call setChildrenId before saving so those back-references are filled in. The helper methods
 * derive the total, the next item sequence and the cancellation state from the items held in
 * memory.
 */
package br.com.ralronex.tributos.domain.documento.cda;

import static java.lang.Boolean.FALSE;
import static java.math.BigDecimal.ZERO;
import static javax.persistence.CascadeType.ALL;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;
import org.hibernate.validator.constraints.Length;

@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "triblotecda")
@SQLDelete(sql = "UPDATE triblotecda SET excluido = 'S' WHERE id = ? ")
@Where(clause = "excluido = 'N'")
public class LoteCda implements EloEntity<Long> {

    @Id
    @EloSequence(sequenceName = "SLOTECDA")
    private Long id;

    @NotNull
    private LocalDate dataSimulacao;

    private LocalDate dataGeracao;

    @NotNull
    @Length(max = 250)
    private String usuario;

    @Length(max = 250)
    private String usuarioGeracao;

    @NotNull
    private SituacaoLoteCda situacao;

    @NotNull
    @Length(max = 4000, message = "Tamanho máximo do filtro é de 4000 caracteres")
    private String filtro;

    @JsonIgnore
    @OneToMany(mappedBy = "lote", orphanRemoval = true, cascade = ALL)
    private List<LoteCdaItem> itens = new ArrayList<>();

    /**
     * Starts as FALSE so a newly built lot is not marked as excluded.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean excluido = FALSE;

    private LocalDate dataImpressao;

    private UUID idArquivoImpressao;

    @Length(max = 250)
    private String usuarioImpressao;

    @ManyToOne
    @JoinColumn(name = "idjobsimulacao", referencedColumnName = "job_execution_id")
    private BatchJobExecution batchJobExecutionSimulacao;

    /**
     * Points each item at this lot and then lets the item point its own details at itself. The
     * item side owns idlotecda, which is not nullable, so skipping this leaves the foreign key
     * empty when the cascade saves the items.
     */
    @JsonIgnore
    public void setChildrenId() {
        itens.forEach(loteCdaItem -> {
            loteCdaItem.setLote(this);
            loteCdaItem.setChildrenId();
        });
    }

    /**
     * Adds each item's in-memory detail totals, not the database formula value, so unsaved details
     * are included. A lot with no items yields ZERO.
     */
    @JsonIgnore
    public BigDecimal getValorTotal() {
        return itens.stream()
                .map(LoteCdaItem::calculateValorTotal)
                .reduce(ZERO, BigDecimal::add);
    }

    /**
     * Takes the highest item sequence plus one. For example, sequences 1, 3 and 2 give 4, and a
     * lot with no items gives 1.
     */
    @JsonIgnore
    public Long getItemNextSequence() {
        return itens.stream()
                .map(LoteCdaItem::getSequencia)
                .max(Long::compare)
                .map(max -> max + 1)
                .orElse(1L);
    }

    /**
     * Reads each item's document, which may trigger lazy loads. Because allMatch is used, a lot
     * with no items counts as all cancelled.
     */
    @JsonIgnore
    public boolean areAllCdasCancelados() {
        return itens.stream()
                .map(LoteCdaItem::getDocumento)
                .allMatch(Documento::getCancelado);
    }

}

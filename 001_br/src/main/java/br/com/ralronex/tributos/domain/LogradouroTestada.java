/*
 * Maps a street frontage (testada) row, linking a logradouro to a block face, side, delimiting
 * streets and grid cell, and owning two child collections: per-year frontage records and
 * dynamic-form answers. mergeRespostasLogradouro folds incoming answers into the existing answer
 * list and then repairs each answer's back-reference, because the answer side owns that relation.
 * mergeGeomais copies a fixed subset of fields from another instance with the same id.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.converter.LadoQuadraConverter;
import br.com.ralronex.tributos.domain.camposdinamicos.DynamicValidation;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaLogradouro;
import br.com.ralronex.tributos.util.ListUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.springframework.util.Assert;

/**
 * Equality and hash code use only id, so two unsaved instances with null ids compare equal.
 */
@Entity
@Table(name = "TRIBLOGRADOUROTESTADA")
@Audited
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
public class LogradouroTestada implements EloEntity<Long> {

    @Id
    @Caption("Id.")
    @Column(name = "IDLOGRADOUROTESTADA")
    @EloSequence(sequenceName = "S05IDLOGRADOUROTESTADA")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "LOGRADOURO_IDKEY")
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @Caption("Logradouro")
    @DynamicValidation(label = "Logradouro")
    private Logradouro logradouro;

    @Column(length = 15)
    @Caption("Face Quadra")
    private String faceQuadra;

    /**
     * The block is joined through a three-column composite key (distrito, setor, quadra), all
     * stored on this table.
     */
    @ManyToOne
    @JoinColumns({@JoinColumn(name = "distrito", referencedColumnName = "distrito"),
                  @JoinColumn(name = "setor", referencedColumnName = "setor"),
                  @JoinColumn(name = "quadra", referencedColumnName = "quadra")})
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @Caption("Quadra")
    private SetorQuadra setorQuadra;

    @ManyToOne
    @JoinColumn(name = "DELIMITACAOINICIAL_IDKEY")
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @DynamicValidation(label = "Logradouro Inicial")
    private Logradouro logradouroInicial;

    @ManyToOne
    @JoinColumn(name = "DELIMITACAOFINAL_IDKEY")
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @DynamicValidation(label = "Logradouro Final")
    private Logradouro logradouroFinal;

    @Column(name = "lado")
    @Caption("Lado Quadra")
    @Convert(converter = LadoQuadraConverter.class)
    private LadoQuadra lado;

    @Column(length = 20)
    @Caption("Quadra Oposta")
    private String quadraOposta;

    /**
     * Defaults to FALSE and is persisted through BooleanToStringConverter rather than as a boolean
     * column.
     */
    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Exclusão Lógica")
    private Boolean exclusaoLogica = Boolean.FALSE;

    @ManyToOne
    @JoinColumn
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private Quadricula quadricula;

    /**
     * Unidirectional: the foreign key IDLOGRADOUROTESTADA lives on the child table, is required
     * and is never rewritten after insert. Loading orders newest exercicio first, then highest
     * sequencia, and children removed from the list are deleted.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "IDLOGRADOUROTESTADA", updatable = false, nullable = false)
    @Caption("Testadas por Exercício")
    @NotAudited
    @OrderBy("exercicio DESC, sequencia DESC")
    private final List<LogradouroTestadaExercicio> logradouroTestadaExercicios = new ArrayList<>();

    /**
     * mappedBy makes RespostaLogradouro.logradouroTestada the owning side, so the link is
     * persisted only from that field.
     */
    @NotAudited
    @JsonIgnore
    @MetaModelIgnore
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "logradouroTestada")
    @Caption("Boletim Logradouro")
    private final List<RespostaLogradouro> respostasLogradouro = new ArrayList<>();

    /**
     * Fills the back-reference only where it is null, leaving answers already pointing at some
     * instance untouched; without it, newly added answers would be saved with no link to this
     * frontage.
     */
    private void updateReferenciaRespostaLogradouro() {
        respostasLogradouro.forEach(respostaLogradouro -> {
            if (Objects.isNull(respostaLogradouro.getLogradouroTestada())) {
                respostaLogradouro.setLogradouroTestada(this);
            }
        });
    }

    /**
     * Matches existing and incoming answers by Resposta id and combines pairs with
     * RespostaLogradouro::merge, returning this for chaining.
     */
    public LogradouroTestada mergeRespostasLogradouro(List<RespostaLogradouro> respostas) {
        List<RespostaLogradouro> respostasMerged = ListUtils.merge(getRespostasLogradouro(),
                respostas,
                Resposta::getId,
                RespostaLogradouro::merge);

        // The final list is refilled in place instead of replaced, so the same collection instance
        // stays in use and orphan removal deletes entries absent from the merged result.
        getRespostasLogradouro().clear();
        getRespostasLogradouro().addAll(respostasMerged);
        updateReferenciaRespostaLogradouro();

        return this;
    }

    /**
     * Copies only face, side, logradouro and block; delimiting streets, opposite block, grid cell,
     * deletion flag and both collections keep their current values.
     */
    public LogradouroTestada mergeGeomais(LogradouroTestada logradouroTestadaToMerge) {

        // The argument's id is dereferenced, so it must be non-null, and it must equal this id,
        // otherwise Spring's Assert throws IllegalArgumentException.
        Assert.isTrue(logradouroTestadaToMerge.getId().equals(getId()),
                "Para fazer o merge, os cadastros devem ter o mesmo id");

        setFaceQuadra(logradouroTestadaToMerge.getFaceQuadra());
        setLado(logradouroTestadaToMerge.getLado());
        setLogradouro(logradouroTestadaToMerge.getLogradouro());
        setSetorQuadra(logradouroTestadaToMerge.getSetorQuadra());

        return this;
    }

}

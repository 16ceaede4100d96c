/*
 * Maps a row of TRIBPROTESTO tied to a Documento, an optional cancellation Documento, its
 * ProtestoItem rows and the batch job that generated it. The from method fills the document, year,
 * entity, issue date and user. isProtestado reads situacao. cancelar stamps the cancellation date
 * and user, sets CANCELADO and detaches the document. Nothing here saves the entity, so changes
 * persist only when it is managed or merged.
 */
package br.com.ralronex.tributos.domain.protesto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.converter.SituacaoProtestoConverter;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.enums.SituacaoProtesto;
import br.com.ralronex.tributos.security.SecurityUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;

@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "TRIBPROTESTO")
public class Protesto implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "s05idprotesto")
    @Column(name = "idprotesto")
    private Long id;

    /**
     * entidade, exercicio and protesto are declared not null; from sets the first two but not
     * protesto, so protesto must be assigned before the first flush.
     */
    @Column(nullable = false, precision = 10)
    private Long entidade;

    @Column(nullable = false, precision = 10)
    private Long exercicio;

    @Column(nullable = false, precision = 10)
    private Long protesto;

    /**
     * The entidade part of this key comes from the entity's own entidade column through a formula,
     * so the join reads it without writing it a second time; anuDocumento works the same way.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas(value = {
            @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "exerciciodocumento", referencedColumnName = "exercicio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "tipodocumento", referencedColumnName = "tipodocumento")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "documento", referencedColumnName = "documento"))
    })
    private Documento documento;

    @Column
    private LocalDate dataEmissao;

    @Column(precision = 10)
    private Long exercicioProcesso;

    @Column(precision = 10)
    private Long idProcesso;

    @Column(length = 250)
    private String usuario;

    @Convert(converter = SituacaoProtestoConverter.class)
    private SituacaoProtesto situacao;

    @Column
    private LocalDate dataCancelamento;

    @Column(length = 250)
    private String usuarioCancelamento;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas(value = {
            @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "anu_exercicio", referencedColumnName = "exercicio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "anu_tipo", referencedColumnName = "tipodocumento")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "anu_documento", referencedColumnName = "documento"))
    })
    private Documento anuDocumento;

    @Column(length = 400)
    private String observacaoCancelamento;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idprotestomotivocancelamento")
    private ProtestoMotivoCancelamento idProtestomotivoCancelamento;

    /**
     * Items point back through the protesto inside their embedded id; every operation cascades,
     * and an item removed from this list is deleted.
     */
    @JsonIgnore
    @OneToMany(mappedBy = "id.protesto", orphanRemoval = true, cascade = CascadeType.ALL)
    private List<ProtestoItem> protestoItems = new ArrayList<>();

    /**
     * With no fetch type given, the job execution loads eagerly together with the protest.
     */
    @ManyToOne
    @JoinColumn(name = "idjobgeracao", referencedColumnName = "job_execution_id")
    private BatchJobExecution batchJobExecution;

    private UUID idTermoProtestoS3;

    /**
     * Leaves id, the protesto number and situacao unset; dataEmissao takes the current date in the
     * JVM default time zone.
     */
    public static Protesto from(final Documento documento, final Long exercicio, final  Long entidade, final String usuario) {
        Protesto protesto = new Protesto();
        protesto.setDocumento(documento);
        protesto.setExercicio(exercicio);
        protesto.setEntidade(entidade);
        protesto.setDataEmissao(LocalDate.now());
        protesto.setUsuario(usuario);
        return protesto;
    }

    @JsonIgnore
    public boolean isProtestado() {
        // A null situacao counts as not protested rather than raising an error.
        return Objects.nonNull(situacao) && SituacaoProtesto.situacoesProtestado().contains(situacao);
    }

    /**
     * Changes fields only in memory and returns the same instance for chaining; clearing documento
     * nulls its exerciciodocumento, tipodocumento and documento columns on flush, while
     * protestoItems stays untouched.
     */
    @JsonIgnore
    public Protesto cancelar() {
        dataCancelamento = LocalDate.now();
        usuarioCancelamento = SecurityUtils.getUserAise();
        situacao = SituacaoProtesto.CANCELADO;
        setDocumento(null);
        return this;
    }

}

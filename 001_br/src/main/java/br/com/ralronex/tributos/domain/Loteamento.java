/*
 * Maps a land subdivision (loteamento) with its location, owners, legal act, areas and audit
 * stamps, and indexes its description for full-text search and faceting. Two separate numbers
 * identify it: the surrogate id (idkey) and the business code loteamento, each drawn from its own
 * sequence. withPk sets the id fluently, isNew treats a null id as unsaved, and mergeElogeo copies
 * district, sector and description from another instance carrying the same code.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Facet;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Fields;
import org.hibernate.validator.constraints.Length;
import org.springframework.util.Assert;

/**
 * Equality, hash code and toString use only id, so printing never touches the lazy district and
 * sector associations.
 */
@Entity
@Table(name = "TribLoteamento")
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
public class Loteamento implements EloEntity<Long>, Serializable {

    @Id
    @Getter
    @Setter
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBLOTEAMENTO_ID")
    private Long id;

    /**
     * updatable=false means the column is written on insert only; later reassignment is left out
     * of SQL UPDATE statements. The same holds for setor.
     */
    @MetaModelIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "distrito", updatable = false)
    @JsonIgnoreProperties("setores")
    @Getter
    @Setter
    private Distrito distrito;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBSETOR_IDKEY", referencedColumnName = "idkey", updatable = false)
    @JsonIgnoreProperties("quadras")
    @Getter
    @Setter
    @MetaModelIgnore
    private Setor setor;

    /**
     * Business code, distinct from id; mergeElogeo matches on this value, not on the key.
     */
    @Column(name = "loteamento")
    @EloSequence(sequenceName = "s05Loteamento")
    @Getter
    @Setter
    @Caption(value = "Código")
    private Long loteamento;

    /**
     * Indexed twice: analyzed under "descricao" with the named analyzer for word search, and
     * unanalyzed as "loteamentoDescricao" so the facet counts whole descriptions rather than
     * tokens.
     */
    @Fields({ @Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao")),
        @Field(name = "loteamentoDescricao", analyze = Analyze.NO) })
    @Facet(name = "loteamentoDescricao", forField = "loteamentoDescricao")
    @Getter
    @Setter
    @Length(max = 60)
    @Caption(value = "Descrição")
    private String descricao;

    @ManyToOne
    @JoinColumn(name = "loteador", referencedColumnName = "pessoa")
    @Getter
    @Setter
    @Caption(value = "Loteador")
    private Pessoa loteador;

    @ManyToOne
    @JoinColumn(name = "proprietario", referencedColumnName = "pessoa")
    @Getter
    @Setter
    @Caption(value = "Proprietário")
    private Pessoa proprietario;

    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "cidade", referencedColumnName = "cidade"),
        @JoinColumn(name = "bairro", referencedColumnName = "bairro") })
    @Getter
    @Setter
    private Bairro bairro;

    @Length(max = 60)
    @Getter
    @Setter
    @Caption(value = "Apelido")
    private String apelido;

    @Getter
    @Setter
    @Caption(value = "Numero Lotes")
    private Long numeroLotes;

    @Getter
    @Setter
    @Caption(value = "Numero Quadras")
    private Long numeroQuadras;

    /**
     * Area fields start at ZERO, so a new instance has numeric values before any are set.
     */
    @Getter
    @Setter
    @Caption(value = "Área Loteada")
    private BigDecimal areaLoteada = BigDecimal.ZERO;

    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "idato", referencedColumnName = "idato") })
    @Getter
    @Setter
    private Ato ato;

    @Getter
    @Setter
    @Caption(value = "Área Sistema Viário")
    private BigDecimal areaSistemaViario = BigDecimal.ZERO;

    @Length(max = 60)
    @Getter
    @Setter
    @Caption(value = "Gleba")
    private String gleba;

    /**
     * Defaults to FALSE, stored as text through BooleanToStringConverter.
     */
    @Convert(converter = BooleanToStringConverter.class)
    @Getter
    @Setter
    @Caption(value = "Irregular")
    private Boolean irregular = Boolean.FALSE;

    @Getter
    @Setter
    private LocalDate dataInclusao;

    @Getter
    @Setter
    private LocalDate dataAlteracao;

    @Length(max = 250)
    @Getter
    @Setter
    @Caption(value = "Usuário")
    private String usuario;

    /**
     * Despite the parameter name, the value goes into id, not into the loteamento code.
     */
    public Loteamento withPk(Long loteamento) {
        setId(loteamento);
        return this;
    }

    /**
     * Excluded from revision diffs; true exactly when id is null, whether or not the code is set.
     */
    @Override
    @DiffRevisionIgnore
    public boolean isNew() {
        return Objects.isNull(id);
    }

    public Loteamento mergeElogeo(Loteamento loteamentoToMerge) {
        // Passes only when the argument's code is non-null and equal to this code; for example
        // codes 12 and 12 pass, while null on the argument, or on this instance with a non-null
        // argument, fails with IllegalArgumentException.
        Assert.isTrue(Optional.ofNullable(loteamentoToMerge.getLoteamento())
                .filter(loteamentoMerge -> loteamentoMerge.equals(getLoteamento()))
                .isPresent(), "Para fazer o merge, os cadastros devem ter o mesmo código");

        // Only these three fields are copied; since distrito and setor are not updatable columns,
        // their new values change the in-memory object but are not written by an update.
        setDistrito(loteamentoToMerge.getDistrito());
        setSetor(loteamentoToMerge.getSetor());
        setDescricao(loteamentoToMerge.getDescricao());

        return this;
    }
}

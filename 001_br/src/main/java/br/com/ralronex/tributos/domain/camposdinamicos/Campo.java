/*
 * JPA entity describing one dynamic field inside a GrupoCampo: its order, identifier, label, code,
 * TipoCampo type, required flag, and owned lists of Validacao and Alternativa rows. Both lists
 * join on IDCAMPO, cascade all operations and remove orphans, so editing a list and saving the
 * Campo inserts or deletes those rows. getTabelaResposta follows grupoCampo to its
 * FuncionalidadeCampo to find the table holding answers for this field.
 */
package br.com.ralronex.tributos.domain.camposdinamicos;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity(name = "campo")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "identificador"})
public class Campo implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S_CAMPO_ID", applyOnMerge = true)
    private Long id;

    @NotNull
    private Long ordem;

    @Caption("Identificador")
    @NotEmpty
    private String identificador;

    @Caption("Descrição")
    @NotEmpty
    private String descricao;

    @NotNull
    private Long codigo;

    // Lazy, hidden from JSON and the metamodel. The column is not updatable, so changing the group
    // of a stored field is not written.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "IDGRUPO", updatable = false, nullable = false)
    @JsonIgnore
    @MetaModelIgnore
    private GrupoCampo grupoCampo;

    @Enumerated(value = EnumType.STRING)
    @NotNull
    private TipoCampo tipo;

    // Persisted through BooleanToStringConverter and defaults to FALSE on new instances.
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean obrigatorio = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean armazenaResultadoCalculo = Boolean.FALSE;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "IDCAMPO", updatable = false, nullable = false)
    private List<Validacao> validacoes = new ArrayList<>();

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "IDCAMPO", updatable = false, nullable = false)
    @Caption("Alternativas")
    private List<Alternativa> alternativas = new ArrayList<>();

    // Returns an empty string when grupoCampo or its funcionalidade is null. For example, an
    // unsaved Campo with no group gives "", while one in a TERRENO group gives "respostaterreno".
    // It is excluded from revision diffs.
    @DiffRevisionIgnore
    public String getTabelaResposta() {
        return Optional.ofNullable(grupoCampo)
                .map(GrupoCampo::getFuncionalidade)
                .map(FuncionalidadeCampo::getTabelaResposta)
                .orElse("");
    }

}

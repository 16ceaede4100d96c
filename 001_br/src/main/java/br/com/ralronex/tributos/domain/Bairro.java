/*
 * JPA entity for a neighbourhood row belonging to a city, also indexed for Hibernate Search. Its
 * numeric code is indexed as a single untokenised value, and its description is indexed twice:
 * once split into words for searching and once whole for faceting. Three flag fields start as
 * FALSE and are stored through BooleanToStringConverter.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Facet;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.Fields;
import org.hibernate.search.bridge.builtin.LongBridge;
import org.hibernate.validator.constraints.Length;

/**
 * Equality and hash code use only id, so two unsaved instances with null ids are equal; the string
 * form shows just id and code.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "bairro"})
@Entity(name = "bairro")
public class Bairro implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    // When revisions are compared, the listed city properties are ignored, so the diff shows only
    // the city's other properties.
    @ManyToOne
    @Caption("Cidade")
    @NotNull
    @DiffRevisionIgnoreProperties({"id", "pais", "descricaoAbreviada", "codigoNacional", "ativa", "dataCriacao",
            "programa", "usuario", "idUnico"})
    private Cidade cidade;

    // Indexed without analysis and bridged as a Long, so searches must match the whole code
    // exactly.
    @Caption("Código do Bairro")
    @Field(analyze = Analyze.NO)
    @FieldBridge(impl = LongBridge.class)
    private Long bairro;

    @Length(max = 100)
    @Caption("Descrição")
    @Fields({
            // The first field splits the text with the named analyzer definition for word search;
            // the second, unanalysed copy feeds the facet declared below.
            @Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao")),
            @Field(name = "bairroDescricaoFacet", analyze = Analyze.NO)
    })
    @Facet(name = "bairroDescricaoFacet", forField = "bairroDescricaoFacet")
    private String descricao;

    // Each of the three flags starts as FALSE, so a new instance never holds null unless a setter
    // or the loader sets it.
    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Correto")
    private Boolean correto = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Inativo")
    private Boolean inativo = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    @Caption("Exclusão Lógica")
    private Boolean exclusaoLogica = Boolean.FALSE;

    @Caption("ID Único")
    private Long idunico;

}

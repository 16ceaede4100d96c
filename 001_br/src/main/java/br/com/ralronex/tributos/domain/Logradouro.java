package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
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
 * Logradouro de uma cidade. O código do logradouro é único dentro da cidade; as tabelas que o
 * referenciam pela cidade e pelo código usam essas duas colunas.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "logradouro", "descricao"})
@Entity
@Table(name = "logradouro")
public class Logradouro implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "cidade", referencedColumnName = "cidade")
    @Caption("Cidade")
    private Cidade cidade;

    // The same column as a plain value, so that the tables which refer to a logradouro by its
    // cidade and code can name it.
    @Column(name = "cidade", insertable = false, updatable = false)
    private Long codigoCidade;

    // Indexed as one unanalyzed number, so searches must match the whole code.
    @Caption("Código do Logradouro")
    @Field(analyze = Analyze.NO)
    @FieldBridge(impl = LongBridge.class)
    private Long logradouro;

    @Length(max = 100)
    @Caption("Descrição")
    @Fields({
            @Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao")),
            @Field(name = "logradouroDescricaoFacet", analyze = Analyze.NO)
    })
    @Facet(name = "logradouroDescricaoFacet", forField = "logradouroDescricaoFacet")
    private String descricao;

    @ManyToOne
    @JoinColumn(name = "tipologradouro", referencedColumnName = "tipologradouro")
    @Caption("Tipo de Logradouro")
    private TipoLogradouro tipoLogradouro;

    @Length(max = 100)
    private String descricaoAnterior;

    private Long logradouroInicio;

    @Length(max = 100)
    private String descLogradouroInicio;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean inativo = Boolean.FALSE;

    private LocalDate dataCriacao;

    @Length(max = 60)
    private String programa;

    @Length(max = 250)
    private String usuario;

    private Long idunico;

    /**
     * Description of the street type, or "" when the logradouro has none.
     */
    @JsonIgnore
    public String getTipoLogradouroDescricao() {
        return Optional.ofNullable(tipoLogradouro).map(TipoLogradouro::getDescricao).orElse("");
    }
}

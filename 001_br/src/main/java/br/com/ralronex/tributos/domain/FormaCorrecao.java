package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.acrescimo.IndiceComposto;
import br.com.ralronex.tributos.domain.acrescimo.TipoCorrecao;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import net.sf.ehcache.pool.sizeof.annotations.IgnoreSizeOf;

import org.hibernate.validator.constraints.Length;

/**
 * Forma de correção monetária dos débitos: de que data parte a correção e quais índices compostos
 * a compõem ao longo do tempo.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "tribformacorrecao")
public class FormaCorrecao implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "formacorrecao")
    @EloSequence
    private Long id;

    @NotNull(message = "Descrição é obrigatória")
    @Length(max = 50)
    @Caption("Descrição")
    private String descricao;

    @NotNull(message = "Tipo de correção é obrigatório")
    @Caption("Tipo de Correção")
    private TipoCorrecao tipoCorrecao;

    /**
     * The correção found is added to the principal instead of being reported apart.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean agregaAoValorDoPrincipal = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean agregaAoJuros = Boolean.FALSE;

    /**
     * Values launched before a change of currency are converted before being corrected.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean converteMoeda = Boolean.FALSE;

    /**
     * The composite indexes that make up this form, each for its own period. Loaded with the form
     * because the calculation walks them outside the loading session.
     */
    @JsonIgnore
    @IgnoreSizeOf
    @OneToMany(mappedBy = "formaCorrecao", fetch = FetchType.EAGER)
    private List<IndiceComposto> indicesCompostos = new ArrayList<>();

}

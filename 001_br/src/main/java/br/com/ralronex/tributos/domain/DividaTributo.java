package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Convert;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;

/**
 * Tributo que compõe uma dívida, na ordem em que aparece nos débitos.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribguiarecolhimentoreceita")
public class DividaTributo implements EloEntity<DividaTributoId>, Serializable {

    @EmbeddedId
    private DividaTributoId id;

    private Long ordem;

    /**
     * The tributo used when a payment arrives for the dívida without its own breakdown.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean receitaPadrao = Boolean.FALSE;

    /**
     * The key columns belong to the id, so this link is read-only.
     */
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", insertable = false, updatable = false),
        @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento", insertable = false, updatable = false)
    })
    private Divida divida;

    /**
     * Resolved from the key's entidade, exercicio and tributo code.
     */
    @ManyToOne
    @JoinColumnsOrFormulas({
        @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "exercicio", referencedColumnName = "exercicio")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "receita", referencedColumnName = "receita"))
    })
    private Tributo tributo;

}

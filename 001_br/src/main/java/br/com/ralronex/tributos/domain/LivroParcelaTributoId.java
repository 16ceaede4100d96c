/*
 * Composite key of an inscribed parcela-tributo: the registro it belongs to plus the
 * parcela-tributo itself. Equality and hashCode use both references, so one parcela-tributo can
 * have only one row per registro.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Chave da parcela-tributo inscrita: o registro do livro e a parcela-tributo.
 */
@Getter
@Setter
@EqualsAndHashCode(of = {"livroRegistro", "debitoParcelaTributo"})
@ToString(of = {"livroRegistro", "debitoParcelaTributo"})
@Embeddable
public class LivroParcelaTributoId implements Serializable {

    // Joins on the four key columns of LivroRegistro. It is kept out of JSON so the key does not
    // serialize its parent registro.
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "livro", referencedColumnName = "livro"),
        @JoinColumn(name = "sequencia", referencedColumnName = "sequencia")
    })
    private LivroRegistro livroRegistro;

    // Its iddebitoparcelareceita column is the fifth key column that LivroEstornoParcelaTributo
    // joins on.
    @ManyToOne
    @JoinColumn(name = "iddebitoparcelareceita", referencedColumnName = "iddebitoparcelareceita")
    private DebitoParcelaTributo debitoParcelaTributo;

}

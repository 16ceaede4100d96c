/*
 * Composite key of a fine range: the three join columns of the parent entidade de correção plus
 * the range number. Equality uses only these two fields.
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

/**
 * Chave da faixa de multa: a entidade de correção e o número da faixa.
 */
@Getter
@Setter
@EqualsAndHashCode(of = {"entidadeCorrecao", "multa"})
@Embeddable
public class EntidadeCorrecaoMultaId implements Serializable {

    // The link is part of the key itself, so its columns stay insertable, unlike the read-only
    // link in EntidadeCorrecaoIndice.
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "sequencia", referencedColumnName = "sequencia")
    })
    private EntidadeCorrecao entidadeCorrecao;

    // Tells apart the ranges of one entidade de correção.
    private Long multa;

}

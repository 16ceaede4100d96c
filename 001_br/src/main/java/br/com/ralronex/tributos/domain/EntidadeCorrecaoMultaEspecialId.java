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
 * Chave da multa especial: a entidade de correção e a sequência da regra.
 */
@Getter
@Setter
@EqualsAndHashCode(of = {"entidadeCorrecao", "sequenciaMulta"})
@Embeddable
public class EntidadeCorrecaoMultaEspecialId implements Serializable {

    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "sequencia", referencedColumnName = "sequencia")
    })
    private EntidadeCorrecao entidadeCorrecao;

    /**
     * Numbers the rules of one entidade de correção. Its column differs from the parent's
     * sequencia, which is part of the join above.
     */
    private Long sequenciaMulta;

}

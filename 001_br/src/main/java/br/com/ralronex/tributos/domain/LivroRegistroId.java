/*
 * Composite key of a book registro: the Livro, joined through its three key columns, plus a
 * sequence number within that book. Equality and hashCode use the livro reference and the sequence
 * together.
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
 * Chave do registro de um livro: o livro e a sequência do registro nele.
 */
@Getter
@Setter
@EqualsAndHashCode(of = {"livro", "sequencia"})
@ToString(of = {"livro", "sequencia"})
@Embeddable
public class LivroRegistroId implements Serializable {

    // entidade, exercicio and livro mirror the fields of LivroId, the key of Livro.
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "livro", referencedColumnName = "livro")
    })
    private Livro livro;

    // Position of the registro in its book, set by LivroRegistro.of.
    private Long sequencia;

}

/*
 * Maps one inscribed parcela-tributo that a LivroEstorno took out of the book, together with the
 * reason it was cancelled. The row carries no field pointing to its reversal. Its idlivroestorno
 * column is filled through the parent's list.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Parcela-tributo retirada do livro por um estorno, com o motivo do cancelamento.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "triblivroestornoparcelareceita")
public class LivroEstornoParcelaTributo implements EloEntity<Long>, Serializable {

    /**
     * Equality and hashCode rely on this key only.
     */
    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * LivroParcelaTributo has a composite key, so all five of its key columns are joined: the four
     * of the registro (entidade, exercicio, livro, sequencia) plus iddebitoparcelareceita.
     */
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "livro", referencedColumnName = "livro"),
        @JoinColumn(name = "sequencia", referencedColumnName = "sequencia"),
        @JoinColumn(name = "iddebitoparcelareceita", referencedColumnName = "iddebitoparcelareceita")
    })
    private LivroParcelaTributo livroParcelaTributo;

    /**
     * The local column is named motivocancelamento, but it joins to the motivodesconto column of
     * MotivoDeducao.
     */
    @ManyToOne
    @JoinColumn(name = "motivocancelamento", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoCancelamento;

}

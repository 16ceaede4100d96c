/*
 * Ties a year number to an entidade under a sequence-generated surrogate id, so the pair
 * (entidade, exercicio) is data rather than the key.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Exercício (ano) de uma entidade, ao qual se ligam os parâmetros da entidade no exercício.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "exercicio"})
@Entity
@Table(name = "exercicio")
public class Exercicio implements EloEntity<Long>, Serializable {

    // Equality and hash are narrowed to this id by the class annotation, while toString also shows
    // the year.
    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    // The link owns its column, so assigning it is what fills entidade. Both fields are enforced
    // only when bean validation runs.
    @NotNull(message = "Entidade é obrigatória no Exercício")
    @ManyToOne
    @JoinColumn(name = "entidade", referencedColumnName = "entidade")
    private Entidade entidade;

    @NotNull(message = "Exercício é obrigatório")
    private Long exercicio;

}

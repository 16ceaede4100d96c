/*
 * Maps a revenue of one entidade in one exercicio to tribreceita under a generated surrogate id.
 * The code, description, revenue type and three surcharge flags make up the row, and Bean
 * Validation requires entidade, exercicio and tributo with the messages given. toString prints id,
 * code and description only, leaving tipoTributo out.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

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

import org.hibernate.validator.constraints.Length;

/**
 * Tributo (receita) de uma entidade num exercício. O código do tributo (coluna receita) é o que os
 * débitos guardam.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "tributo", "descricao"})
@Entity
@Table(name = "tribreceita")
public class Tributo implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "id")
    @EloSequence
    private Long id;

    @NotNull(message = "Entidade é obrigatória")
    private Long entidade;

    @NotNull(message = "Exercício é obrigatório")
    private Long exercicio;

    // Up to 20 characters in column receita, the same column name and length as
    // TipoRequerimentoItem.tributo, which holds such codes as plain strings.
    @NotNull(message = "Tributo é obrigatório")
    @Column(name = "receita")
    @Length(max = 20)
    @Caption("Tributo")
    private String tributo;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    @ManyToOne
    @JoinColumn(name = "tiporeceita", referencedColumnName = "tiporeceita")
    @Caption("Tipo de Tributo")
    private TipoTributo tipoTributo;

    // The three incide flags all default to TRUE, so a new tributo takes correction, interest and
    // fine until a flag is switched off.
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean incideCorrecao = Boolean.TRUE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean incideJuros = Boolean.TRUE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean incideMulta = Boolean.TRUE;

}

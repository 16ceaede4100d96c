/*
 * Maps the per-square-metre value of a street frontage for one fiscal year, with an optional
 * sequence. The entity declares no field pointing back to the frontage.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Valor do metro quadrado de uma testada de logradouro num exercício. A testada grava a ligação
 * pela sua lista.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "triblogradourotestadaexercicio")
public class LogradouroTestadaExercicio implements EloEntity<Long>, Serializable {

    /**
     * Equality and hashCode use only this key.
     */
    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * Required; bean validation rejects null with the message shown.
     */
    @NotNull(message = "Exercício é obrigatório")
    @Caption("Exercício")
    private Long exercicio;

    @Caption("Sequência")
    private Long sequencia;

    /**
     * Defaults to zero rather than null until set.
     */
    @Caption("Valor do m²")
    private BigDecimal valorMetroQuadrado = BigDecimal.ZERO;

}

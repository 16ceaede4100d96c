/*
 * Maps one reviewer row with a generated key and a required name. Equality and hash use id alone,
 * and toString shows id and nome.
 */
package br.com.ralronex.tributos.domain.contencioso;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * A reviewer (parecerista) who gives the opinion in administrative tax disputes (contencioso).
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "nome"})
@Entity
@Table(name = "TRIBPARECERISTA")
public class Parecerista implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idParecerista")
    @EloSequence(sequenceName = "S05IDPARECERISTA")
    private Long id;

    // Both checks run through Bean Validation. @Length bounds the value at 250 characters but does
    // not set the column size.
    @NotNull
    @Length(max = 250)
    private String nome;
}

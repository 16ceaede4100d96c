/*
 * Maps a usage row of tributilizacao, an id and a description of up to 100 characters, compared by
 * id alone.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Utilização de um item de projeto de construção (residencial, comercial...).
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tributilizacao")
public class Utilizacao implements EloEntity<Long>, Serializable {

    /**
     * Assigned rather than generated, since no generator is declared; set it before saving.
     */
    @Id
    @Column(name = "utilizacao")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

}

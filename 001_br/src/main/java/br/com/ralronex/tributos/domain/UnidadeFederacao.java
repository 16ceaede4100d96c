/*
 * Maps a federative unit keyed by its two-letter sigla, with a description of up to 50 characters.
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
 * Unidade da federação, identificada pela sigla (PR, SP...).
 */
@Data
@EqualsAndHashCode(of = "unidadeFederacao")
@Entity
@Table(name = "unidadefederacao")
public class UnidadeFederacao implements EloEntity<String>, Serializable {

    @Id
    @Column(name = "unidadefederacao")
    @Length(max = 2)
    @Caption("UF")
    private String unidadeFederacao;

    @Length(max = 50)
    @Caption("Descrição")
    private String descricao;

    /**
     * Meets the entity id contract by returning the sigla, so getId and getUnidadeFederacao give
     * the same value, and equality rests on that sigla as well.
     */
    @Override
    public String getId() {
        return unidadeFederacao;
    }
}

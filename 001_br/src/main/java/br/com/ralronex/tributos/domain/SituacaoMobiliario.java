/*
 * Maps a row of tribsituacaomobiliario: an assigned numeric id, an optional description and the
 * type row it points to.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Situação do cadastro mobiliário (ativo, suspenso, baixado...), do tipo que define os seus efeitos.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribsituacaomobiliario")
public class SituacaoMobiliario implements EloEntity<Long>, Serializable {

    /**
     * No generation annotation is present, so the application sets the id, and equals and hashCode
     * use it alone.
     */
    @Id
    @Column(name = "situacaomobiliario")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    /**
     * Joined on tiposituacaomobiliario in both tables and fetched eagerly, the JPA default for
     * many-to-one.
     */
    @ManyToOne
    @JoinColumn(name = "tiposituacaomobiliario", referencedColumnName = "tiposituacaomobiliario")
    @Caption("Tipo")
    private TipoSituacaoMobiliario tipoSituacaoMobiliario;

}

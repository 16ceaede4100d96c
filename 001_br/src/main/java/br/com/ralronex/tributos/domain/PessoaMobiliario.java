/*
 * Maps the person types of tribpessoamobiliario, and Hibernate Envers records a revision of a row
 * each time it changes.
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

import org.hibernate.envers.Audited;
import org.hibernate.validator.constraints.Length;

/**
 * Tipo de pessoa do cadastro mobiliário (empresa, autônomo...). Auditada junto com o cadastro que a referencia.
 */
@Data
@EqualsAndHashCode(of = "id")
@Audited
@Entity
@Table(name = "tribpessoamobiliario")
public class PessoaMobiliario implements EloEntity<Long>, Serializable {

    /**
     * This key has no generation annotation, so under JPA it must be assigned before persisting,
     * and equality uses it alone.
     */
    @Id
    @Column(name = "idpessoamobiliario")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

}

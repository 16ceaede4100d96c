/*
 * Audited JPA entity for the road axis a property lies on, holding just an id and a description.
 * Equality uses only the id.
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
 * Eixo viário em que fica o imóvel. Auditado junto com os cadastros que o referenciam.
 */
@Data
@EqualsAndHashCode(of = "id")
@Audited
@Entity
@Table(name = "tribeixo")
public class Eixo implements EloEntity<Long>, Serializable {

    /**
     * No generator is declared, so the caller assigns the id.
     */
    @Id
    @Column(name = "ideixo")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

}

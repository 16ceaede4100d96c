/*
 * Maps the table of reasons for a logical deletion. Equality and hash code come from the id alone.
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
 * Motivo pelo qual um cadastro foi excluído logicamente.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribmotivoexclusaologica")
public class MotivoExclusaoLogica implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idmotivoexclusaologica")
    private Long id;

    @Length(max = 150)
    @Caption("Descrição")
    private String descricao;

}

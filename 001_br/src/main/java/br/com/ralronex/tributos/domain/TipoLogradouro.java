/*
 * JPA entity for street kinds in the tipologradouro table, keyed by a hand-assigned id, with a
 * description of up to 50 characters and a short sigla of up to 10. Equality and hashing use the
 * id only.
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
 * Tipo de logradouro (Rua, Avenida...), com a sigla usada nos endereços abreviados.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tipologradouro")
public class TipoLogradouro implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "tipologradouro")
    private Long id;

    @Length(max = 50)
    @Caption("Descrição")
    private String descricao;

    @Length(max = 10)
    @Caption("Sigla")
    private String sigla;

}

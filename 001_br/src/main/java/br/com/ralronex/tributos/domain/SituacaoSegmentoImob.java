/*
 * JPA entity for the segment status table, identified and compared only by its id, with a
 * description and a flag for whether the segment is taxed.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Situação de um segmento do cadastro imobiliário; indica se o segmento entra no lançamento do imposto.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribsituacaosegmento")
public class SituacaoSegmentoImob implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idsituacaosegmento")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    /**
     * Stored as text through BooleanToStringConverter rather than as a boolean column; a new
     * instance starts as TRUE, so a status created without setting the flag counts as taxed.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean lancaImposto = Boolean.TRUE;

}

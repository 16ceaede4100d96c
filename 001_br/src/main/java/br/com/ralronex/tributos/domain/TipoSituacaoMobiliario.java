/*
 * Maps a business-register situation type with two flags, whether it closes the activity and
 * whether it marks the register out of date, both stored through BooleanToStringConverter.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
 * Tipo das situações do cadastro mobiliário: se encerra a atividade e se o cadastro fica
 * desatualizado (sem direito a alvará).
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribtiposituacaomobiliario")
public class TipoSituacaoMobiliario implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "tiposituacaomobiliario")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    /**
     * Defaults to FALSE, so a new type does not close the activity unless the flag is set.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean encerramento = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean desatualizado = Boolean.FALSE;

    /**
     * Treats null as false, whereas the Boolean getter Lombok generates returns the field as it
     * is, null included.
     */
    @JsonIgnore
    public boolean isDesatualizado() {
        return Boolean.TRUE.equals(desatualizado);
    }
}

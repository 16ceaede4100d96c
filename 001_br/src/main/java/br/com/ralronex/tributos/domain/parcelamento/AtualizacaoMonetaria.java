/*
 * Persists one monetary update in table TRIBREAJUSTE. It records the reference year and month, the
 * date and separate text time it was made, the user, the kind of update, a free-text note and
 * whether it was reversed. Its id is the value that AtualizacaoMonetariaItemId carries in
 * idreajuste.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.converter.TipoAtualizacaoMonetariaEnumConverter;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "TRIBREAJUSTE")
public class AtualizacaoMonetaria implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05TRIBREAJUSETE")
    private Long id;

    private Long entidade;

    private Integer ano;

    private Integer mes;

    private LocalDate data;

    private String hora;

    @Column(length = 1000)
    private String observacao;

    @Column(length = 15)
    private String usuario;

    @Convert(converter = TipoAtualizacaoMonetariaEnumConverter.class)
    private TipoAtualizacaoMonetaria tipo;

    /**
     * Mapped through BooleanToStringConverter, so the column holds whatever text that converter
     * writes.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean estornado;

}

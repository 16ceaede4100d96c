/*
 * Maps a property-status row of table tribsituacaoimobiliario, with a required description of up
 * to 100 characters and a TipoSituacaoImobiliario that is loaded eagerly, as JPA does for
 * many-to-one by default. The id has no generator, so callers must assign it.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Data
@EqualsAndHashCode(of = "id")
@Table(name = "tribsituacaoimobiliario")
public class SituacaoImobiliario implements EloEntity<Long> {

    @Id
    @Column(name = "situacaoimobiliario")
    @Caption("Situação Imobiliário")
    private Long id;

    @NotNull
    @Column(length = 100)
    @Caption("Descrição")
    private String descricao;

    @ManyToOne
    @JoinColumn
    private TipoSituacaoImobiliario tipoSituacaoImobiliario;
}

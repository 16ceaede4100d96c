package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Convert;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Mês de um exercício com a situação do seu fechamento. Com o mês fechado para a tributação não se
 * lançam mais movimentos nele.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribexerciciomes")
public class ExercicioMes implements EloEntity<ExercicioMesId>, Serializable {

    @EmbeddedId
    private ExercicioMesId id;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean fechadoTributacao = Boolean.FALSE;

}

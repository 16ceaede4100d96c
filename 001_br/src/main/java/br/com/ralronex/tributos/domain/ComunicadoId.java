/*
 * Composite key of a notice: entidade and exercicio are required, and idComunicado is annotated
 * with a sequence whose name carries placeholders for those two fields.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Embeddable
@Data
public class ComunicadoId implements Serializable {

    @NotNull
    @Caption("Entidade")
    private Long entidade;

    @NotNull
    @Caption("Exercício")
    private Long exercicio;

    @EloSequence(sequenceName = "S05IDComunicado_#{entidade}_#{exercicio}")
    private Long idComunicado;

    public static ComunicadoId of(Long entidade, Long exercicio, Long idComunicado) {
        ComunicadoId id = new ComunicadoId();
        id.setEntidade(entidade);
        id.setExercicio(exercicio);
        id.setIdComunicado(idComunicado);
        return id;
    }

    /**
     * Joins the three parts with slashes, so of(3L, 7L, 15L) gives "3/7/15"; a null part prints as
     * "null".
     */
    @Override
    public String toString() {
        return String.format("%s/%s/%s", entidade, exercicio, idComunicado);
    }

}

package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Chave do carnê: entidade, exercício e número do carnê, numerado em separado para cada entidade e
 * exercício.
 */
@Data
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
public class CarneId implements Serializable {

    @NotNull(message = "Entidade é obrigatória no Carnê")
    private Long entidade;

    @NotNull(message = "Exercício é obrigatório no Carnê")
    private Long exercicio;

    @EloSequence(sequenceName = "S05CARNE_#{entidade}_#{exercicio}")
    private Long carne;

}

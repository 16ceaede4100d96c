package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Chave do mês de um exercício: entidade, exercício e mês (1 a 12).
 */
@Data
@Embeddable
public class ExercicioMesId implements Serializable {

    @NotNull(message = "Entidade é obrigatória no Exercício Mês")
    private Long entidade;

    @NotNull(message = "Exercício é obrigatório no Exercício Mês")
    private Long exercicio;

    @NotNull(message = "Mês é obrigatório no Exercício Mês")
    private Long mes;

}

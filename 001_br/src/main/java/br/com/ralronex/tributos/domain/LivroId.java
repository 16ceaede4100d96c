package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Chave do livro de dívida ativa: entidade, exercício e número do livro, numerado em separado para
 * cada entidade e exercício.
 */
@Data
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
public class LivroId implements Serializable {

    @NotNull(message = "Entidade é obrigatória no Livro")
    private Long entidade;

    @NotNull(message = "Exercício é obrigatório no Livro")
    private Long exercicio;

    @EloSequence(sequenceName = "S05LIVRO_#{entidade}_#{exercicio}")
    private Long livro;

    public static LivroId of(Long entidade, Long exercicio, Long livro) {
        return new LivroId(entidade, exercicio, livro);
    }
}

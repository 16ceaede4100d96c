/*
 * Embedded composite key of an entidade de correção. All three parts are @NotNull, so bean
 * validation rejects a key with any part missing and reports a message naming that field.
 */
package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Chave da entidade de correção: entidade, exercício e sequência da configuração.
 */
@Data
@Embeddable
public class EntidadeCorrecaoId implements Serializable {

    @NotNull(message = "Entidade é obrigatória na Entidade Correção")
    private Long entidade;

    @NotNull(message = "Exercício é obrigatório na Entidade Correção")
    private Long exercicio;

    @NotNull(message = "Sequência é obrigatória na Entidade Correção")
    private Long sequencia;

}

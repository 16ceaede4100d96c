package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Chave do item de um estorno de pagamento: a chave do estorno e a sequência do item nele.
 */
@Data
@Embeddable
public class EstornoPagamentoItemId implements Serializable {

    private Long entidade;

    private Long exercicio;

    private Long estorno;

    @NotNull(message = "Sequência é obrigatória no item do Estorno de Pagamento")
    private Long sequencia;

}

/*
 * Composite key of Pagamento made of entity, payment year and payment number. @Data derives
 * equality from all three fields.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Chave primária da entidade Pagamento.
 */
@Data
@Embeddable
public class PagamentoId implements Serializable {

    @NotNull(message = "Entidade é obrigatório no Pagamento")
    private Long entidade;

    @NotNull(message = "Exercício Pagamento é obrigatório no Pagamento")
    private Long exercicioPagamento;

    @NotNull(message = "Pagamento é obrigatório no Pagamento")
    @EloSequence(sequenceName = "S05PAGAMENTO_#{entidade}_#{exercicioPagamento}", applyOnMerge = true)
    private Long pagamento;

    public static PagamentoId of(Long entidade, Long exercicioPagamento, Long pagamento) {
        PagamentoId id = new PagamentoId();
        id.entidade = entidade;
        id.exercicioPagamento = exercicioPagamento;
        id.pagamento = pagamento;
        return id;
    }
}

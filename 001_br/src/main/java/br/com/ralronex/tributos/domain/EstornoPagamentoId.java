package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Chave do estorno de pagamento: entidade, exercício e número do estorno, numerado em separado
 * para cada entidade e exercício.
 */
@Data
@Embeddable
public class EstornoPagamentoId implements Serializable {

    @NotNull(message = "Entidade é obrigatória no Estorno de Pagamento")
    private Long entidade;

    @NotNull(message = "Exercício é obrigatório no Estorno de Pagamento")
    private Long exercicio;

    @EloSequence(sequenceName = "S05ESTORNOPAGAMENTO_#{entidade}_#{exercicio}", applyOnMerge = true)
    private Long estorno;

}

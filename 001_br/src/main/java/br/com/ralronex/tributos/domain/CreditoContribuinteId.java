package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Chave do crédito do contribuinte: entidade, exercício e número do crédito, numerado em separado
 * para cada entidade e exercício.
 */
@Data
@Embeddable
public class CreditoContribuinteId implements Serializable {

    @NotNull(message = "Entidade é obrigatória no Crédito do Contribuinte")
    private Long entidade;

    @NotNull(message = "Exercício é obrigatório no Crédito do Contribuinte")
    private Long exercicio;

    @Column(name = "creditocontribuinte")
    @EloSequence(sequenceName = "S05CREDITOCONTRIBUINTE_#{entidade}_#{exercicio}", applyOnMerge = true)
    private Long creditoContribuinte;

}

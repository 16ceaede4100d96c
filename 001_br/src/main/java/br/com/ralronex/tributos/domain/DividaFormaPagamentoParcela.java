package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Parcela de uma forma de pagamento parcelada da dívida, com o seu vencimento. As chaves da forma
 * de pagamento são copiadas por DividaFormaPagamento.setRelationsKeys.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribguiaformapagparcela")
public class DividaFormaPagamentoParcela implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idguiaformapagparcela")
    @EloSequence(sequenceName = "S05GUIAFORMAPAGPARCELA")
    private Long id;

    private Long entidade;

    private Long exercicio;

    private Long guiaRecolhimento;

    private Long formaPagamento;

    @NotNull(message = "Parcela é obrigatória")
    private Long parcela;

    @NotNull(message = "Vencimento é obrigatório")
    private LocalDate vencimento;

}

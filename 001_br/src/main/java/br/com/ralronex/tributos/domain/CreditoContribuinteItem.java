/*
 * Maps one value entry of a contributor credit: its own sequence-drawn id, the credit it belongs
 * to and a bare payment-slip id.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lançamento de valor num crédito do contribuinte; o saldo do crédito é a soma dos lançamentos.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "TRIBCREDITOCONTRIBUINTEITEM")
public class CreditoContribuinteItem implements EloEntity<Long>, Serializable {

    /**
     * Drawn from the default EloSequence, apart from the credit's per-entidade numbering.
     */
    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * Hidden from JSON, which keeps the credit-to-items-to-credit cycle out of serialization.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumns({
        // These three columns are the credit's full composite key, so the linked credit supplies
        // entidade, exercicio and credit number.
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "creditocontribuinte", referencedColumnName = "creditocontribuinte")
    })
    private CreditoContribuinte creditoContribuinte;

    /**
     * Starts at zero, not null, so an unset entry adds nothing when entries are summed.
     */
    private BigDecimal valorLancado = BigDecimal.ZERO;

    private Long idPagamentoBoleto;

}

/*
 * Maps one installment entry of a contested debt (tribcontenciosodebitoparcela), keyed by
 * ContenciosoDebitoParcelaId and holding two SituacaoParcela references.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "tribcontenciosodebitoparcela")
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = "id")
public class ContenciosoDebitoParcela implements Serializable, EloEntity<ContenciosoDebitoParcelaId> {

    @EmbeddedId
    private ContenciosoDebitoParcelaId id;

    /**
     * Despite its name this field holds column situacaoanterior, while situacaoAtual below holds
     * column situacaonova.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "situacaoanterior")
    private SituacaoParcela situacaoDebito;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "situacaonova")
    private SituacaoParcela situacaoAtual;
}

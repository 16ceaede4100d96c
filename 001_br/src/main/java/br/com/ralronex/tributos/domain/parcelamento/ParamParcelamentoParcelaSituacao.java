package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Largest number of instalments an instalment parameter allows for debts in one legal situation.
 * Ordered by the legal situation code.
 */
@Entity
@Table(name = "TRIBPARAMPARCELAMENTOSITUACAO")
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString
public class ParamParcelamentoParcelaSituacao implements EloEntity<ParamParcelamentoParcelaSituacaoId>, Serializable,
        Comparable<ParamParcelamentoParcelaSituacao> {

    private static final Comparator<ParamParcelamentoParcelaSituacao> ORDEM = Comparator.comparing(
            parcelaSituacao -> parcelaSituacao.getId() == null ? null : parcelaSituacao.getId().getSituacaoLegal(),
            Comparator.nullsLast(Comparator.naturalOrder()));

    @EmbeddedId
    private ParamParcelamentoParcelaSituacaoId id;

    private Long numeroMaximoParcelas;

    /**
     * By legal situation code; entries without one come last.
     */
    @Override
    public int compareTo(ParamParcelamentoParcelaSituacao outra) {
        return ORDEM.compare(this, outra);
    }
}

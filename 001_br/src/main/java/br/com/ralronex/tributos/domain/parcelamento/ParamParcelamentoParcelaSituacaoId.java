package br.com.ralronex.tributos.domain.parcelamento;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Key of the instalment limit of an instalment parameter for one legal situation of the debt.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ParamParcelamentoParcelaSituacaoId implements Serializable {

    @JsonIgnore
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idparametroparcelamento", referencedColumnName = "idparametroparcelamento", nullable = false)
    private ParamParcelamento parametroParcelamento;

    /**
     * Code of the legal situation of the debt (SituacaoLegal).
     */
    private Long situacaoLegal;
}

package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Discount an instalment parameter grants when the agreement has between parcelaInicial and
 * parcelaFinal instalments, as percentages of principal, juros, multa and correção. With
 * concedeDescontoNoPagamento the discount is granted when each instalment is paid rather than on
 * the agreement.
 */
@Entity
@Table(name = "TRIBPARAMPARCELAMENTODESCPARC")
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString
public class ParamParcelamentoDescontoParcela implements EloEntity<ParamParcelamentoDescontoParcelaId>, Serializable {

    @EmbeddedId
    private ParamParcelamentoDescontoParcelaId id;

    private Long parcelaInicial;

    private Long parcelaFinal;

    private BigDecimal percentualDescontoPrincipal = BigDecimal.ZERO;

    private BigDecimal percentualDescontoJuros = BigDecimal.ZERO;

    private BigDecimal percentualDescontoMulta = BigDecimal.ZERO;

    private BigDecimal percentualDescontoCorrecao = BigDecimal.ZERO;

    private Boolean concedeDescontoNoPagamento = Boolean.FALSE;
}

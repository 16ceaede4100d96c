package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.DividaFormaPagamento;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A payment form (of one of the calculated debts) the carnês of a calculation are generated with.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "calculoformapagamento")
public class CalculoFormaPagamento implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_calculoformapagamento")
  private Long id;

  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "idcalculo", nullable = false)
  private Calculo calculo;

  @ManyToOne
  @JoinColumn(name = "iddividaformapagamento", referencedColumnName = "idkey", nullable = false)
  private DividaFormaPagamento dividaFormaPagamento;

  /**
   * For an instalment payment form, how many of the debt's parcels its carnê boletos cover.
   */
  private Long quantidadeParcelas;
}

/*
 * Maps one entry of a print lot to table calculoloteimpressaoitem, pointing at a calculated
 * cadastro through the plain idCalculoCadastro column. A read-only association over that same
 * column is kept for navigation.
 */
package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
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
 * A calculated cadastro in a print lot, in the lot's order. The calculated cadastro is written
 * through idCalculoCadastro.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "calculoloteimpressaoitem")
public class CalculoLoteImpressaoItem implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_calculoloteimpressaoitem")
  private Long id;

  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "idcalculoloteimpressao", nullable = false)
  private CalculoLoteImpressao calculoLoteImpressao;

  /**
   * Position of the item within its lot.
   */
  private Long ordem;

  @Column(name = "idcalculocadastro", nullable = false)
  private Long idCalculoCadastro;

  /**
   * Mapped with insertable and updatable false, so setting only this association persists nothing.
   * The link is written solely through idCalculoCadastro.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "idcalculocadastro", insertable = false, updatable = false)
  private CalculoCadastro calculoCadastro;
}

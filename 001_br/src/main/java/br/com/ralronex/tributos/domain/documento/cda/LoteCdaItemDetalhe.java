/*
 * Stores one parcel tax's amounts inside a CDA lot item and adds them into a total. The detail
 * owns the link column to its lot item and points to the parcel. Equality and hash use id alone,
 * and toString leaves out both lazy links.
 */
package br.com.ralronex.tributos.domain.documento.cda;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.Optional;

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
 * One debt parcel tax of a CDA lot item, with the values (principal, juros, multa and correção)
 * it had when the lot was simulated.
 */
@Entity
@Table(name = "triblotecdaitemdetalhe")
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
@NoArgsConstructor
public class LoteCdaItemDetalhe implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "SLOTECDAITEMDETALHE", applyOnMerge = true)
  @EqualsAndHashCode.Include
  private Long id;

  /**
   * Hidden from JSON so serializing a detail does not go back up to its lot item. The column is
   * not null, so the detail must be linked to an item.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "idlotecdaitem", referencedColumnName = "id", nullable = false)
  @JsonIgnore
  @MetaModelIgnore
  @ToString.Exclude
  private LoteCdaItem loteItem;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "iddebitoparcelareceita", referencedColumnName = "iddebitoparcelareceita", nullable = false)
  @ToString.Exclude
  private DebitoParcelaTributo parcelaTributo;

  /**
   * The amounts start at zero, but a setter can still store null, which getValorTotal handles.
   */
  private BigDecimal valor = BigDecimal.ZERO;

  private BigDecimal valorJuros = BigDecimal.ZERO;

  private BigDecimal valorMulta = BigDecimal.ZERO;

  private BigDecimal valorCorrecao = BigDecimal.ZERO;

  /**
   * valor plus juros, multa and correção; a missing value counts as zero.
   */
  @JsonIgnore
  public BigDecimal getValorTotal() {
    // For example, valor 100.00, juros 5.00, multa null and correção 2.50 give 100.00 + 5.00 + 0 +
    // 2.50 = 107.50. @JsonIgnore keeps the total out of JSON output.
    return zeroIfNull(valor).add(zeroIfNull(valorJuros)).add(zeroIfNull(valorMulta)).add(zeroIfNull(valorCorrecao));
  }

  private static BigDecimal zeroIfNull(BigDecimal value) {
    // Returns the value itself when present and BigDecimal.ZERO otherwise.
    return Optional.ofNullable(value).orElse(BigDecimal.ZERO);
  }
}

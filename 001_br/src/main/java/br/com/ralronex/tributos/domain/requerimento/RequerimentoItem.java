/*
 * Persists an item charged by a requerimento. Its key is RequerimentoItemId, which nests the
 * requerimento's key (entidade, exercício, number) and the id of the type's item. The total is
 * computed on each call from the quantity and the unit value, and it is not stored.
 */
package br.com.ralronex.tributos.domain.requerimento;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Tributo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An item charged by a requerimento: quantity times unit value, posted to the item's tax.
 */
@Table(name = "tribrequerimentoitem")
@Entity
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
public class RequerimentoItem implements EloEntity<RequerimentoItemId>, Serializable {

  @EmbeddedId
  private RequerimentoItemId id;

  /**
   * The requerimento's key columns are written through the id; this association only reads them.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumns({
      // Without insertable and updatable set to false, these columns would be mapped twice, once
      // by the embedded id and once here, and the JPA provider would reject the mapping as a
      // repeated column.
      @JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
      @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", insertable = false, updatable = false),
      @JoinColumn(name = "requerimento", referencedColumnName = "requerimento", insertable = false, updatable = false)
  })
  private Requerimento requerimento;

  @Column(length = 250)
  private String descricao;

  /**
   * Scale 4 allows fractional quantities such as 2.5000, while the unit value keeps two decimals.
   */
  @Column(precision = 17, scale = 4)
  private BigDecimal quantidade = BigDecimal.ZERO;

  @Column(precision = 17, scale = 2)
  private BigDecimal valorUnitario = BigDecimal.ZERO;

  /**
   * JSON skips the Hibernate proxy fields, so a lazily loaded tax can still be serialized.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "idtributo", referencedColumnName = "id")
  @JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
  private Tributo tributo;

  /**
   * quantidade times valorUnitario, for example 3 x 12.50 = 37.50.
   */
  public BigDecimal getValorTotal() {
    // The product's scale is the sum of the two scales, up to 6 here, so 3.0000 x 12.50 gives
    // 37.500000. If either field has been set to null through its setter, this call throws
    // NullPointerException.
    return quantidade.multiply(valorUnitario);
  }
}

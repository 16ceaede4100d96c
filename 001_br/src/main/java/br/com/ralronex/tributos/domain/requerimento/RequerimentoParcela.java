/*
 * Persists one installment of a requerimento, with its due date and its amount. Its key,
 * RequerimentoParcelaId, nests the requerimento's key and adds a parcela number. The requerimento
 * association maps the same columns read-only.
 */
package br.com.ralronex.tributos.domain.requerimento;

import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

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
 * A parcela of a requerimento: due date and value.
 */
@Table(name = "tribrequerimentoparcela")
@Entity
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
public class RequerimentoParcela implements EloEntity<RequerimentoParcelaId>, Serializable {

  /**
   * Build the key with new RequerimentoParcelaId(requerimentoId), which leaves the parcela number
   * empty for the sequence to fill.
   */
  @EmbeddedId
  private RequerimentoParcelaId id;

  /**
   * The requerimento's key columns are written through the id; this association only reads them.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumns({
      @JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
      @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", insertable = false, updatable = false),
      @JoinColumn(name = "requerimento", referencedColumnName = "requerimento", insertable = false, updatable = false)
  })
  private Requerimento requerimento;

  /**
   * LocalDate maps to a date column with no time part.
   */
  private LocalDate dataVencimento;

  /**
   * Starts at zero with two decimals, for example 150.00.
   */
  @Column(precision = 17, scale = 2)
  private BigDecimal valor = BigDecimal.ZERO;
}

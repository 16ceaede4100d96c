package br.com.ralronex.tributos.domain.requerimento;

import br.com.ralronex.core.annotation.EloSequence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parcela of a requerimento. Its number comes from a sequence when the parcela is saved.
 */
@Embeddable
@Data
@NoArgsConstructor
public class RequerimentoParcelaId implements Serializable {

  @Embedded
  private RequerimentoId requerimentoId;

  @Column(name = "parcela")
  @EloSequence(sequenceName = "S05REQUERIMENTOPARCELA", applyOnMerge = true)
  private Long parcela;

  public RequerimentoParcelaId(RequerimentoId requerimentoId) {
    this.requerimentoId = requerimentoId;
  }
}

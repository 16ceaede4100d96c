package br.com.ralronex.tributos.domain.requerimento;

import br.com.ralronex.core.annotation.EloSequence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A requerimento is numbered within its entidade and exercício: the sequence name includes both,
 * so they must be set before the number is generated.
 */
@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequerimentoId implements Serializable {

  @Column(name = "entidade")
  private Long entidade;

  @Column(name = "exercicio")
  private Long exercicio;

  @Column(name = "requerimento")
  @EloSequence(sequenceName = "S05REQUERIMENTO_#{entidade}_#{exercicio}", applyOnMerge = true)
  private Long requerimento;
}

/*
 * Embeddable key of a requerimento observation: the requerimento's own key, nested through
 * RequerimentoId, plus a sequence that the caller sets, since no generator is declared for it.
 */
package br.com.ralronex.tributos.domain.requerimento;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequerimentoObservacaoId implements Serializable {

  @Embedded
  private RequerimentoId requerimentoId;

  @Column(name = "sequencia")
  private Long sequencia;
}

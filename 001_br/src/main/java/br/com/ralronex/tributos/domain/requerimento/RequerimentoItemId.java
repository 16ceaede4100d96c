package br.com.ralronex.tributos.domain.requerimento;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item of a requerimento is keyed by the requerimento and the id of the requerimento type's
 * item it charges.
 */
@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequerimentoItemId implements Serializable {

  @Embedded
  private RequerimentoId requerimentoId;

  @Column(name = "tiporequerimentoitem")
  private Long tipoRequerimentoItem;
}

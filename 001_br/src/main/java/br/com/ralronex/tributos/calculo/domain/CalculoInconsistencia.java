package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.calculo.dto.InconsistenciaCalculoDTO;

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
 * A problem found while calculating a cadastro (a script error, a missing configuration, a value
 * below the minimum, ...). A cadastro with inconsistencies generates no debt.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "calculoinconsistencia")
public class CalculoInconsistencia implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_calculoinconsistencia")
  private Long id;

  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "calculocadastro")
  private CalculoCadastro calculoCadastro;

  @Column(length = 4000)
  private String descricao;

  /**
   * The inconsistency of the calculated cadastro with the message of the calculation.
   */
  public static CalculoInconsistencia from(CalculoCadastro calculoCadastro, InconsistenciaCalculoDTO dto) {
    CalculoInconsistencia inconsistencia = new CalculoInconsistencia();
    inconsistencia.setCalculoCadastro(calculoCadastro);
    inconsistencia.setDescricao(dto.getMessage());
    return inconsistencia;
  }

  /**
   * Cuts the text to the column's 4000 characters.
   */
  public void setDescricao(String descricao) {
    this.descricao = descricao != null && descricao.length() > 4000 ? descricao.substring(0, 4000) : descricao;
  }
}

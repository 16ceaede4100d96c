/*
 * Maps one deduction row to table calculoresultadodeducao, as the owning side of
 * CalculoResultado.deducoes.
 */
package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.calculo.dto.CadastroIsencaoDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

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
 * A deduction of a calculated tax value granted by an exemption (isenção) or reduction of the
 * cadastro.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "calculoresultadodeducao")
public class CalculoResultadoDeducao implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_calculoresultadodeducao")
  private Long id;

  /**
   * Holds the foreign key. The parent's deducoes list is only the inverse side.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "calculoresultado")
  private CalculoResultado calculoResultado;

  /**
   * Code of the exemption that grants the deduction.
   */
  private Long isencao;

  private BigDecimal valor = BigDecimal.ZERO;

  /**
   * Copies only the exemption code from the DTO and stores the amount as given, so a null valor
   * replaces the ZERO default; getValorDeducoes skips nulls, so such a deduction counts as zero.
   * The new deduction is not added to the result's deducoes list, which cascades persistence and
   * feeds the totals, so the caller adds it.
   */
  public static CalculoResultadoDeducao from(CalculoResultado calculoResultado, CadastroIsencaoDTO isencao,
                                             BigDecimal valor) {
    CalculoResultadoDeducao deducao = new CalculoResultadoDeducao();
    deducao.setCalculoResultado(calculoResultado);
    deducao.setIsencao(isencao.getIsencao());
    deducao.setValor(valor);
    return deducao;
  }
}

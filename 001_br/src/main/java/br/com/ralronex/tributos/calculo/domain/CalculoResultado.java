package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.calculo.dto.CalculoResultadoDTO;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The value calculated for one tax (calculoTributo) of a cadastro, or for a property assessment
 * when calculoTributo is null, with the deductions granted on it and the values of its script
 * lines.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "calculoresultado")
public class CalculoResultado implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_calculoresultado")
  private Long id;

  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "calculocadastro")
  private CalculoCadastro calculoCadastro;

  @ManyToOne
  @JoinColumn(name = "idcalculotributo")
  private CalculoTributo calculoTributo;

  private BigDecimal valor = BigDecimal.ZERO;

  private BigDecimal valorBaseCalculo = BigDecimal.ZERO;

  private BigDecimal aliquota = BigDecimal.ZERO;

  private BigDecimal valorVenalTerritorial = BigDecimal.ZERO;

  private BigDecimal valorVenalPredial = BigDecimal.ZERO;

  private BigDecimal valorVenalTerritorialItbi = BigDecimal.ZERO;

  private BigDecimal valorVenalPredialItbi = BigDecimal.ZERO;

  @OneToMany(mappedBy = "calculoResultado", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<CalculoResultadoDeducao> deducoes = new ArrayList<>();

  @JsonIgnore
  @OneToMany(mappedBy = "calculoResultado", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<CalculoLinha> linhas = new ArrayList<>();

  /**
   * Result of a tax; values the calculation did not give count as zero.
   */
  public static CalculoResultado from(CalculoCadastro calculoCadastro, CalculoTributo calculoTributo,
                                      CalculoResultadoDTO dto) {
    CalculoResultado resultado = from(calculoCadastro, dto);
    resultado.setCalculoTributo(calculoTributo);
    return resultado;
  }

  /**
   * Result of an assessment (no tax); values the calculation did not give count as zero.
   */
  public static CalculoResultado from(CalculoCadastro calculoCadastro, CalculoResultadoDTO dto) {
    CalculoResultado resultado = new CalculoResultado();
    resultado.setCalculoCadastro(calculoCadastro);
    resultado.setValor(valorOuZero(dto.getValor()));
    resultado.setValorBaseCalculo(valorOuZero(dto.getValorBase()));
    resultado.setAliquota(valorOuZero(dto.getAliquota()));
    resultado.setValorVenalTerritorial(valorOuZero(dto.getValorVenalTerritorial()));
    resultado.setValorVenalPredial(valorOuZero(dto.getValorVenalPredial()));
    resultado.setValorVenalTerritorialItbi(valorOuZero(dto.getValorVenalTerritorialITBI()));
    resultado.setValorVenalPredialItbi(valorOuZero(dto.getValorVenalPredialITBI()));
    return resultado;
  }

  private static BigDecimal valorOuZero(Double valor) {
    return Objects.isNull(valor) ? BigDecimal.ZERO : BigDecimal.valueOf(valor);
  }

  /**
   * Sum of the deductions; zero without any.
   */
  public BigDecimal getValorDeducoes() {
    return deducoes.stream()
        .map(CalculoResultadoDeducao::getValor)
        .filter(Objects::nonNull)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  /**
   * Calculated value minus the deductions; negative when the deductions exceed it.
   */
  public BigDecimal getValorTotal() {
    return valor.subtract(getValorDeducoes());
  }
}

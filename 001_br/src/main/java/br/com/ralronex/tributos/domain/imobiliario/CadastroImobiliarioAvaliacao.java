/*
 * Records one valuation of a CadastroGeral: territorial, building and condominium venal values,
 * the ITBI pair, and who entered it and how. The entity is audited, while its one-to-one link to a
 * Calculo is kept out of the audit. fromGeracaoDebito builds a valuation produced by a calculation
 * rather than typed in. isNew treats a row as new until both id and sequencia are set.
 */
package br.com.ralronex.tributos.domain.imobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.enums.Origem;
import br.com.ralronex.tributos.security.SecurityUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.Min;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
@Table(name = "TRIBIMOBILIARIOAVALIACAO")
@NoArgsConstructor
@Audited
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class CadastroImobiliarioAvaliacao implements EloEntity<Long> {
  /**
   * Drawn from a named sequence. It is the only field used by equals and hashCode.
   */
  @Id
  @Column(name = "idkey")
  @EloSequence(applyOnMerge = true, sequenceName = "S_TRIBIMOBILIARIOAVALIACAO_ID")
  @EqualsAndHashCode.Include
  private Long id;

  /**
   * isNew also checks this field, so a row with an id but no sequencia still counts as new.
   */
  @Caption(value = "Sequência")
  private Long sequencia;

  /**
   * Defaults to the date the object is built, and it is the only field shown by toString.
   */
  @Caption(value = "Data Avaliação")
  @ToString.Include
  private LocalDate dataAvaliacao = LocalDate.now();

  @Min(value = 0)
  @Caption(value = "Valor Venal Territorial")
  private BigDecimal valorVenalTerritorial = BigDecimal.ZERO;

  @Min(value = 0)
  @Caption(value = "Valor Venal Predial")
  private BigDecimal valorVenalPredial = BigDecimal.ZERO;

  @Min(value = 0)
  @Caption(value = "Valor Venal Territorial ITBI")
  private BigDecimal valorVenalTerritorialItbi = BigDecimal.ZERO;

  @Min(value = 0)
  @Caption(value = "Valor Venal Predial ITBI")
  private BigDecimal valorVenalPredialItbi = BigDecimal.ZERO;

  @Caption(value = "Usuário")
  @Column(length = 250)
  private String usuario;

  /**
   * Stored through BooleanToStringConverter. It defaults to true for entries made by hand, and
   * fromGeracaoDebito sets it to false.
   */
  @Convert(converter = BooleanToStringConverter.class)
  @Caption(value = "Informado Manual")
  private Boolean informadoManual = Boolean.TRUE;

  @Caption(value = "Entidade")
  private Long entidade;

  @Caption(value = "Exercício")
  private Long exercicio;

  @Caption(value = "Tipo de Cálculo do Débito")
  private Long tipoCalculoDebito;

  @Caption(value = "Cálculo")
  private Long calculo;

  @Caption(value = "Valor Venal Condominio")
  private BigDecimal valorVenalCondominio = BigDecimal.ZERO;

  @Caption(value = "Código Cálculo")
  private Long idCalculo;

  @Enumerated(EnumType.STRING)
  private Origem origem;

  /**
   * Required and lazy. With WRITE_ONLY access, JSON input can set this field but JSON output never
   * includes it.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", nullable = false)
  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  @MetaModelIgnore
  private CadastroGeral cadastroGeral;

  /**Atributo para integração cálculo x oxy*/
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "calculooxy")
  @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
  @MetaModelIgnore
  @JsonIgnore
  private Calculo calculoOxy;

  @Override
  public boolean isNew() {
    // Example: id = 10 with sequencia = null gives true, and only id = 10 with sequencia = 3 gives
    // false.
    return id == null || getSequencia() == null;
  }

  /**
   * Returns an unsaved instance. The two values are stored exactly as passed, and sequencia,
   * entidade and exercicio stay null, so isNew returns true.
   */
  public static CadastroImobiliarioAvaliacao fromGeracaoDebito(CalculoCadastro calculoCadastro,
          BigDecimal valorPredial, BigDecimal valorTerritorial) {
    CadastroImobiliarioAvaliacao avaliacao = new CadastroImobiliarioAvaliacao();
    // The user name comes from SecurityUtils at build time, so it is the user currently running
    // the calculation.
    avaliacao.setUsuario(SecurityUtils.getUserAise());
    avaliacao.setCadastroGeral(calculoCadastro.getCadastro());
    avaliacao.setInformadoManual(false);
    avaliacao.setValorVenalTerritorial(valorTerritorial);
    avaliacao.setValorVenalPredial(valorPredial);
    // Both ITBI values are set to zero explicitly, matching their defaults.
    avaliacao.setValorVenalPredialItbi(BigDecimal.ZERO);
    avaliacao.setValorVenalTerritorialItbi(BigDecimal.ZERO);
    // Links the calculation that produced these values, and origem marks the row as CALCULO.
    avaliacao.setCalculoOxy(calculoCadastro.getCalculo());
    avaliacao.setOrigem(Origem.CALCULO);
    return avaliacao;
  }
}

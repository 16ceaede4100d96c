/*
 * Persists one filter row in table calculogeracaolotefiltro, always owned by a CalculoGeracaoLote
 * through a non-null foreign key. Equality and toString use only the id, so two unsaved filters
 * with null ids compare equal.
 */
package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.camposdinamicos.TipoCampo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
 * A filter of a print-lot configuration: a field (of a register table, or a dynamic field), the
 * operator and the value compared.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "calculogeracaolotefiltro")
public class CalculoGeracaoLoteFiltro implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_calculogeracaolotefiltro")
  private Long id;

  /**
   * Lazy and hidden from JSON, so serializing a filter neither loads nor recurses into its owning
   * configuration.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "idcalculogeracaolote", nullable = false)
  private CalculoGeracaoLote calculoGeracaoLote;

  @Column(length = 250)
  private String descricao;

  @Column(length = 100)
  private String tabela;

  @Column(length = 100)
  private String campo;

  /**
   * Set when the filtered field is a dynamic field rather than a tabela/campo pair.
   */
  private Long idCampoDinamico;

  /**
   * Both enums are stored by constant name in 30-character columns, so renaming a constant leaves
   * existing rows unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(length = 30)
  private TipoCampo tipoCampo;

  @Enumerated(EnumType.STRING)
  @Column(length = 30)
  private Operador operador;

  /**
   * Kept as text up to 4000 characters whatever tipoCampo says.
   */
  @Column(length = 4000)
  private String valor;
}

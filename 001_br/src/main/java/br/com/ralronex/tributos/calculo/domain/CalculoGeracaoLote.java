/*
 * A JPA entity that maps one lot-generation configuration of a cálculo, together with the filters
 * it owns.
 */
package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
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
 * A configuration that split the cadastros of a calculation into print lots: the filters choosing
 * the cadastros, the grouping fields ("tabela.campo" joined by commas) and the largest lot size.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "calculogeracaolote")
public class CalculoGeracaoLote implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_calculogeracaolote")
  private Long id;

  @ManyToOne
  @JoinColumn(name = "idcalculo", nullable = false)
  private Calculo calculo;

  @Column(length = 250)
  private String descricao;

  /**
   * The upper bound on cadastros per lot.
   */
  private Long quantidadePorLote;

  private LocalDate dataGeracao;

  @Column(length = 250)
  private String usuario;

  /**
   * Holds up to 4000 characters of comma-joined grouping fields.
   */
  @Column(length = 4000)
  private String agrupamentos;

  /**
   * The filter's calculoGeracaoLote field owns the foreign key, so each added filter must point
   * back here. Saving or deleting this entity cascades to its filters, and removing a filter from
   * the list deletes it. The list starts empty, never null.
   */
  @OneToMany(mappedBy = "calculoGeracaoLote", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<CalculoGeracaoLoteFiltro> filtros = new ArrayList<>();
}

/*
 * Maps one line of a value table to table tabelavalorlinha. The line belongs to a TabelaValor and
 * owns its cells through a cascading list.
 */
package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
 * A line of a value table: one cell per column.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "ordem"})
@Entity
@Table(name = "tabelavalorlinha")
public class TabelaValorLinha implements EloEntity<Long>, Serializable {

  @Id
  @EloSequence(sequenceName = "seq_tabelavalorlinha", applyOnMerge = true)
  private Long id;

  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "idtabelavalor", nullable = false)
  private TabelaValor tabelaValor;

  // TabelaValor.linhas is ordered by this value, so it fixes the line's position when loaded
  // through its table.
  private Long ordem;

  // The list is unordered and uses orphan removal, so dropping a cell from it deletes that cell.
  // Each cell's linha must point back here, because the cell holds the foreign key.
  @OneToMany(mappedBy = "linha", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<TabelaValorCelula> celulas = new ArrayList<>();
}

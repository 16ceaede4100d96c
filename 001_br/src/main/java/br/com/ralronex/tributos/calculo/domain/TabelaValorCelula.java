package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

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
 * The content of one column in one line of a value table, as text: the value, or for a range
 * column the range from valor to valorFinal.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "valor", "valorFinal"})
@Entity
@Table(name = "tabelavalorcelula")
public class TabelaValorCelula implements EloEntity<Long>, Serializable {

  @Id
  @EloSequence(sequenceName = "seq_tabelavalorcelula", applyOnMerge = true)
  private Long id;

  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "idtabelavalorlinha", nullable = false)
  private TabelaValorLinha linha;

  @ManyToOne
  @JoinColumn(name = "idtabelavalorcoluna", nullable = false)
  private TabelaValorColuna coluna;

  @Column(length = 250)
  private String valor;

  @Column(length = 250)
  private String valorFinal;
}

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
 * A column of a value table. A parameter column is matched against one argument of the lookup,
 * by exact value or, when faixa is set, by the range of the line's cell; the result column
 * (resultado) holds the value returned.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "ordem", "descricao"})
@Entity
@Table(name = "tabelavalorcoluna")
public class TabelaValorColuna implements EloEntity<Long>, Serializable {

  @Id
  @EloSequence(sequenceName = "seq_tabelavalorcoluna", applyOnMerge = true)
  private Long id;

  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "idtabelavalor", nullable = false)
  private TabelaValor tabelaValor;

  private Long ordem;

  @Column(length = 100)
  private String descricao;

  private Boolean faixa = Boolean.FALSE;

  private Boolean resultado = Boolean.FALSE;
}

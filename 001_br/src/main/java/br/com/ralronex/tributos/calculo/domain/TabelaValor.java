package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A value table of an exercício that calculation scripts look values up in by name: its columns
 * are the parameters looked up by, plus the result column; each line gives the result for one
 * combination of parameter values (or ranges).
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "exercicio", "nome"})
@Entity
@Table(name = "tabelavalor")
public class TabelaValor implements EloEntity<Long>, Serializable {

  @Id
  @EloSequence(sequenceName = "seq_tabelavalor")
  private Long id;

  @NotNull
  private Long exercicio;

  /**
   * Name the scripts use for the table.
   */
  @NotNull
  @Column(length = 100)
  private String nome;

  @Column(length = 250)
  private String descricao;

  @OrderBy("ordem")
  @OneToMany(mappedBy = "tabelaValor", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<TabelaValorColuna> colunas = new ArrayList<>();

  @OrderBy("ordem")
  @OneToMany(mappedBy = "tabelaValor", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<TabelaValorLinha> linhas = new ArrayList<>();

  /**
   * The parameter columns in their order: every column but the result one.
   */
  @JsonIgnore
  public List<TabelaValorColuna> getColunasParametros() {
    return colunas.stream()
        .filter(coluna -> !Boolean.TRUE.equals(coluna.getResultado()))
        .sorted(Comparator.comparing(TabelaValorColuna::getOrdem, Comparator.nullsLast(Comparator.naturalOrder())))
        .collect(Collectors.toList());
  }
}

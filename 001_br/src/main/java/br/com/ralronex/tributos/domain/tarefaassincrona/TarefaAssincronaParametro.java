/*
 * Child row of TarefaAssincrona holding one named parameter as text; TarefaAssincrona.addParametro
 * sets the owning task, which the not-null tarefaassincrona column needs before the row is
 * flushed.
 */
package br.com.ralronex.tributos.domain.tarefaassincrona;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * One key/value parameter of an async task. The value is text; tipo says how to read it.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(exclude = "tarefaAssincrona")
@Entity
@Table(name = "tarefaassincronaparametro")
public class TarefaAssincronaParametro implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_tarefaassincronaparametro")
  private Long id;

  /**
   * Lazy and left out of toString and JSON, so printing or serialising a parameter does not load
   * its task.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "tarefaassincrona", referencedColumnName = "id", nullable = false)
  private TarefaAssincrona tarefaAssincrona;

  /**
   * Kept as the constant name, DATA or NUMBER, the same string TipoParametro.getValue returns, so
   * fromValue can read the column back.
   */
  @Enumerated(EnumType.STRING)
  private TipoParametro tipo;

  /**
   * Nothing here makes the key unique, so one task can hold two parameters with the same chave.
   */
  private String chave;

  private String valor;
}

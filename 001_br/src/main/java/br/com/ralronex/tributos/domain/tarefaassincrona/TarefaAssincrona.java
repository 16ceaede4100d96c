/*
 * Root entity of an async task: it owns its parameter and execution rows through two lazily loaded
 * one-to-many lists that cascade every operation and remove orphans, so a row dropped from a list
 * is deleted on flush. The add methods set the child's back-reference before appending, keeping
 * both sides of each association in step.
 */
package br.com.ralronex.tributos.domain.tarefaassincrona;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An async task with its key/value parameters and its executions (the first one and any retries).
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(exclude = {"parametros", "execucoes"})
@Entity
@Table(name = "tarefaassincrona")
public class TarefaAssincrona implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_tarefaassincrona")
  private Long id;

  // Stored as the constant name, so renaming a TipoTarefaAssincrona constant leaves existing rows
  // unreadable.
  @Enumerated(EnumType.STRING)
  private TipoTarefaAssincrona tipo;

  @JsonIgnore
  @OneToMany(mappedBy = "tarefaAssincrona", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
  private List<TarefaAssincronaParametro> parametros = new ArrayList<>();

  @JsonIgnore
  @OneToMany(mappedBy = "tarefaAssincrona", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
  private List<TarefaAssincronaExecucao> execucoes = new ArrayList<>();

  // Prefer this to getParametros().add: mappedBy makes this list the inverse side, so the child's
  // not-null tarefaassincrona column is written only from the child's own reference.
  public void addParametro(TarefaAssincronaParametro parametro) {
    parametro.setTarefaAssincrona(this);
    parametros.add(parametro);
  }

  public void addExecucao(TarefaAssincronaExecucao execucao) {
    execucao.setTarefaAssincrona(this);
    execucoes.add(execucao);
  }
}

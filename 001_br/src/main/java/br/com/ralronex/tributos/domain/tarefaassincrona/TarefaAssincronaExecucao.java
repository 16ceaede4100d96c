package br.com.ralronex.tributos.domain.tarefaassincrona;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;

import javax.persistence.Column;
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
 * One run of an async task. A new execution starts in PROCESSANDO with its start time set; it
 * ends as FINALIZADO or ERRO with its end time and, for ERRO, the message.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(exclude = "tarefaAssincrona")
@Entity
@Table(name = "tarefaassincronaexecucao")
public class TarefaAssincronaExecucao implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_tarefaassincronaexecucao")
  private Long id;

  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "tarefaassincrona", referencedColumnName = "id", nullable = false)
  private TarefaAssincrona tarefaAssincrona;

  @Enumerated(EnumType.STRING)
  private SituacaoTarefaAssincrona situacao;

  private LocalDateTime dataInicio = LocalDateTime.now();

  private LocalDateTime dataFim;

  @Column(length = 4000)
  private String mensagemErro;

  /**
   * A new execution of the task in PROCESSANDO. It is not added to the task's list; the caller
   * does that.
   */
  public static TarefaAssincronaExecucao start(TarefaAssincrona tarefa) {
    final TarefaAssincronaExecucao execucao = new TarefaAssincronaExecucao();
    execucao.setTarefaAssincrona(tarefa);
    execucao.setSituacao(SituacaoTarefaAssincrona.PROCESSANDO);
    execucao.setDataInicio(LocalDateTime.now());
    return execucao;
  }
}

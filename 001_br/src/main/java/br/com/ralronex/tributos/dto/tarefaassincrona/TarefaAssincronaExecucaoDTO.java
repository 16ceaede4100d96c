package br.com.ralronex.tributos.dto.tarefaassincrona;

import br.com.ralronex.tributos.domain.tarefaassincrona.SituacaoTarefaAssincrona;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One execution in the history of an asynchronous task: its id, the task id (tarefa), the
 * situation, when it started and ended and the error message when it failed.
 */
@Data
@NoArgsConstructor
public class TarefaAssincronaExecucaoDTO {

    private Long id;

    private Long tarefa;

    private SituacaoTarefaAssincrona situacao;

    private LocalDateTime dataInicio;

    private LocalDateTime dataFim;

    private String mensagemErro;

}

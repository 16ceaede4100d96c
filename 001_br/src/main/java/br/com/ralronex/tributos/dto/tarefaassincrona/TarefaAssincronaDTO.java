package br.com.ralronex.tributos.dto.tarefaassincrona;

import br.com.ralronex.tributos.domain.tarefaassincrona.SituacaoTarefaAssincrona;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoTarefaAssincrona;

import java.time.LocalDateTime;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One asynchronous task in the task search, with the data of its most recent execution (the
 * query selects tarefa.id, tarefa.tipo and the execution's id as idExecucao, situacao, dataInicio,
 * dataFim and mensagemErro). parametros is filled afterwards with the task's parameter values
 * joined by ", ".
 */
@Data
@NoArgsConstructor
public class TarefaAssincronaDTO {

    private Long id;

    private TipoTarefaAssincrona tipo;

    private Long idExecucao;

    private SituacaoTarefaAssincrona situacao;

    private LocalDateTime dataInicio;

    private LocalDateTime dataFim;

    private String mensagemErro;

    private String parametros;

    public String getTipoDescricao() {
        return Optional.ofNullable(tipo).map(TipoTarefaAssincrona::getDescricao).orElse(null);
    }

}

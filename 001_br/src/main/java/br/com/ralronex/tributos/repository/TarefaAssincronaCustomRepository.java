/*
 * Declares two task lookups for a hand-written implementation: a paged text search returning
 * TarefaAssincronaDTO pages, and one task's execution history as TarefaAssincronaExecucaoDTO.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.tributos.dto.tarefaassincrona.TarefaAssincronaDTO;
import br.com.ralronex.tributos.dto.tarefaassincrona.TarefaAssincronaExecucaoDTO;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Task searches in plain SQL, implemented in TarefaAssincronaCustomRepositoryImpl.
 */
public interface TarefaAssincronaCustomRepository {

  Page<TarefaAssincronaDTO> searchTarefas(String search, Pageable pageable);

  List<TarefaAssincronaExecucaoDTO> findHistoricoExecucoesByTarefa(Long tarefa);
}

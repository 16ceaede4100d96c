package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.tarefaassincrona.SituacaoTarefaAssincrona;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincrona;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Execuções das tarefas assíncronas. O fim de uma execução (com sucesso ou com erro) é gravado
 * numa transação própria, para ficar registrado mesmo quando a rotina que a executou é desfeita.
 */
@Service
public class TarefaAssincronaExecucaoService extends CrudService<TarefaAssincronaExecucao, Long> {

    private static final int TAMANHO_MENSAGEM_ERRO = 4000;

    /**
     * Uma nova execução da tarefa, em PROCESSANDO e iniciada agora.
     */
    @Transactional
    public TarefaAssincronaExecucao criarNovaExecucao(TarefaAssincrona tarefa) {
        TarefaAssincronaExecucao execucao = TarefaAssincronaExecucao.start(tarefa);
        tarefa.addExecucao(execucao);
        return getCrudRepository().save(execucao);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public TarefaAssincronaExecucao marcarExecucaoComErro(TarefaAssincronaExecucao execucao, String mensagemErro) {
        execucao.setSituacao(SituacaoTarefaAssincrona.ERRO);
        execucao.setDataFim(LocalDateTime.now());
        execucao.setMensagemErro(StringUtils.left(mensagemErro, TAMANHO_MENSAGEM_ERRO));
        return getCrudRepository().save(execucao);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public TarefaAssincronaExecucao finalizarExecucao(TarefaAssincronaExecucao execucao) {
        execucao.setSituacao(SituacaoTarefaAssincrona.FINALIZADO);
        execucao.setDataFim(LocalDateTime.now());
        return getCrudRepository().save(execucao);
    }
}

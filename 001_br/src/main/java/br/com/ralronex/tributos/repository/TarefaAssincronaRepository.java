/*
 * Queries async tasks through their executions and key/value parameters. Each of the two JPQL
 * queries filters by task tipo and uses an exists subquery on the other side. One returns
 * executions in a situação whose task carries chave = valor, and the other returns parameters
 * whose task has an execution in a situação. The default methods fix the situação to PROCESSANDO.
 * For the parameter query they also fix the tipo and key of the daily accounting integration,
 * which lets a caller see whether a task with the same parameter value is already processing.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.tarefaassincrona.ChaveParametroTarefaAssincrona;
import br.com.ralronex.tributos.domain.tarefaassincrona.SituacaoTarefaAssincrona;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincrona;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaParametro;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoTarefaAssincrona;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Async tasks. The search and history queries come from TarefaAssincronaCustomRepository.
 */
public interface TarefaAssincronaRepository extends CrudRepository<TarefaAssincrona, Long>, TarefaAssincronaCustomRepository {

    /**
     * Executions still in the given situação of tasks of the tipo that have the parameter
     * chave = valor.
     */
    @Query("select execucao from TarefaAssincronaExecucao execucao "
            + "join execucao.tarefaAssincrona tarefa "
            + "where tarefa.tipo = :tipo "
            + "and execucao.situacao = :situacao "
            + "and exists (select parametro.id from TarefaAssincronaParametro parametro "
            + "             where parametro.tarefaAssincrona = tarefa "
            + "               and parametro.chave = :chave "
            + "               and parametro.valor = :valor)")
    List<TarefaAssincronaExecucao> findExecucoesByTipoAndParametro(@Param("tipo") TipoTarefaAssincrona tipo,
                                                                   @Param("situacao") SituacaoTarefaAssincrona situacao,
                                                                   @Param("chave") String chave,
                                                                   @Param("valor") String valor);

    /**
     * Returns only executions currently in PROCESSANDO. A finished or failed run of the same task
     * is left out, so an empty list means nothing with that parameter is running now.
     */
    default List<TarefaAssincronaExecucao> getTarefaAssincronaEmProcessamento(TipoTarefaAssincrona tipo, String chave,
                                                                              String valor) {
        // A task with one parameter row matching chave and valor yields each of its processing
        // executions once, since the parameter is tested with exists rather than joined.
        return findExecucoesByTipoAndParametro(tipo, SituacaoTarefaAssincrona.PROCESSANDO, chave, valor);
    }

    /**
     * Parameters with one of the values under the key, of tasks of the tipo with an execution in
     * the given situação.
     */
    @Query("select parametro from TarefaAssincronaParametro parametro "
            + "join parametro.tarefaAssincrona tarefa "
            + "where tarefa.tipo = :tipo "
            + "and parametro.chave = :chave "
            + "and parametro.valor in :valores "
            + "and exists (select execucao.id from TarefaAssincronaExecucao execucao "
            + "             where execucao.tarefaAssincrona = tarefa "
            + "               and execucao.situacao = :situacao)")
    List<TarefaAssincronaParametro> findParametrosByTipoAndChaveAndValores(@Param("tipo") TipoTarefaAssincrona tipo,
                                                                         @Param("chave") String chave,
                                                                         @Param("valores") List<String> valores,
                                                                         @Param("situacao") SituacaoTarefaAssincrona situacao);

    /**
     * Date parameters (ISO text) of accounting-integration tasks still processing.
     */
    default List<TarefaAssincronaParametro> getParametrosTarefaIntegracaoContabilProcessandoComMesmaData(List<String> datas) {
        // The dates are compared as exact text, so they must be written the same way the parameter
        // was stored. Each matching parameter row comes back once, even when its task has several
        // processing executions. A task qualifies as soon as one execution is PROCESSANDO, even if
        // others have ended.
        return findParametrosByTipoAndChaveAndValores(TipoTarefaAssincrona.INTEGRACAO_CONTABIL_DIA,
                ChaveParametroTarefaAssincrona.CHAVE_DATA_INTEGRACAO_CONTABIL, datas, SituacaoTarefaAssincrona.PROCESSANDO);
    }
}

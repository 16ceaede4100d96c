/*
 * Creates and tracks asynchronous task records. Each create method builds a TarefaAssincrona of
 * one fixed type, attaches string-valued parameters under fixed keys, attaches one execution and
 * saves the task once. It returns that execution so the caller can later finish it or mark it with
 * an error through the methods that delegate to TarefaAssincronaExecucaoService. The guard methods
 * query the repository for executions still processing with a matching parameter and throw an
 * EloValidationException when one exists, which lets a caller check before creating a new task.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.tarefaassincrona.SituacaoTarefaAssincrona;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincrona;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaParametro;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoParametro;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoTarefaAssincrona;
import br.com.ralronex.tributos.dto.parcelamento.AtualizacaoMonetariaDTO;
import br.com.ralronex.tributos.dto.tarefaassincrona.TarefaAssincronaDTO;
import br.com.ralronex.tributos.dto.tarefaassincrona.TarefaAssincronaExecucaoDTO;
import br.com.ralronex.tributos.repository.TarefaAssincronaRepository;
import br.com.ralronex.tributos.util.DateUtils;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TarefaAssincronaService {
    /**
     * Saves tasks together with their parameters, and runs the lookups for tasks still in
     * progress.
     */
    private final TarefaAssincronaRepository tarefaAssincronaRepository;
    /**
     * Receives the execution lifecycle calls (new execution, error, finish) that this service
     * passes through unchanged.
     */
    private final TarefaAssincronaExecucaoService tarefaAssincronaExecucaoService;
    private static final Logger LOGGER = LoggerFactory.getLogger(TarefaAssincronaService.class);


    public TarefaAssincronaService(TarefaAssincronaRepository tarefaAssincronaRepository, TarefaAssincronaExecucaoService tarefaAssincronaExecucaoService) {
        this.tarefaAssincronaRepository = tarefaAssincronaRepository;
        this.tarefaAssincronaExecucaoService = tarefaAssincronaExecucaoService;
    }

    /**
     * Returns the task or throws EloValidationException with the requested id in the message, so
     * callers never receive an empty result.
     */
    public TarefaAssincrona findOne(Long tarefa) {
        return tarefaAssincronaRepository.findById(tarefa).orElseThrow(() -> new EloValidationException(String.format("Tarefa %s não encontrada.", tarefa)));
    }

    /**
     * Search filtering and paging come entirely from the repository query; the DTO projection is
     * built there as well.
     */
    public Page<TarefaAssincronaDTO> searchTarefas(String search, Pageable pageable) {
        return tarefaAssincronaRepository.searchTarefas(search, pageable);
    }

    public List<TarefaAssincronaExecucaoDTO> findHistoricoExecucoesByTarefa(Long tarefa) {
        return tarefaAssincronaRepository.findHistoricoExecucoesByTarefa(tarefa);
    }

    /**
     * Throws when any of the given dates is already used by an accounting-integration task that is
     * still processing, and returns normally otherwise. The dates are turned into ISO yyyy-MM-dd
     * strings with LocalDate.toString, because the repository compares them with stored parameter
     * values as text.
     */
    public void validarTarefaIntegracaoContabilProcessandoComMesmaData(final List<LocalDate> datasSelecionadas) {
        final List<String> datas = datasSelecionadas.stream()
                .map(LocalDate::toString)
                .collect(Collectors.toList());

        final List<TarefaAssincronaParametro> parametros =
                tarefaAssincronaRepository.getParametrosTarefaIntegracaoContabilProcessandoComMesmaData(datas);

        // An empty result means there is no conflict. Otherwise each stored value is parsed back
        // to a date and reformatted in Brazilian style. distinct collapses a date held by several
        // running tasks, and all conflicting dates are joined with ", " into one message.
        if (!parametros.isEmpty()) {
            final String datasProcessando = parametros.stream()
                    .map(parametro -> DateUtils.localDateToStringFormatoBrasileiro(DateUtils.stringToLocalDate(parametro.getValor())))
                    .distinct()
                    .collect(Collectors.joining(", "));

            throw new EloValidationException(String.format("Já existe tarefa sendo processada com a mesma data: %s.", datasProcessando));
        }
    }

    /**
     * synchronized serializes task creation on this service instance. When the method is called
     * through the Spring proxy, REQUIRES_NEW saves the task in its own transaction, separate from
     * the caller's.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized TarefaAssincronaExecucao criarTarefaAssincronaIntegracaoContabil(final List<LocalDate> datas) {
        final TarefaAssincrona tarefa = new TarefaAssincrona();
        tarefa.setTipo(TipoTarefaAssincrona.INTEGRACAO_CONTABIL_DIA);

        // Adds one DATA_INTEGRACAO parameter per date, so n dates give n parameters that share a
        // key. An empty list yields a task with no parameters.
        datas.forEach(data -> {
            final TarefaAssincronaParametro parametro = new TarefaAssincronaParametro();
            parametro.setTarefaAssincrona(tarefa);
            parametro.setTipo(TipoParametro.DATA);
            parametro.setChave("DATA_INTEGRACAO");
            parametro.setValor(DateUtils.DATE_TIME_FORMATTER.format(data));
            tarefa.addParametro(parametro);
        });

        // The execution starts in PROCESSANDO and is attached before the single save. The returned
        // object is this same attached execution.
        final TarefaAssincronaExecucao execucao = new TarefaAssincronaExecucao();
        execucao.setSituacao(SituacaoTarefaAssincrona.PROCESSANDO);
        tarefa.addExecucao(execucao);

        tarefaAssincronaRepository.save(tarefa);
        return execucao;
    }

    /**
     * Passes straight to the execution service, which decides how the new execution is built and
     * stored.
     */
    public TarefaAssincronaExecucao criarNovaExecucao(TarefaAssincrona tarefa) {
        return tarefaAssincronaExecucaoService.criarNovaExecucao(tarefa);
    }

    public void marcarExecucaoComErro(final TarefaAssincronaExecucao execucao, final String mensagemErro) {
        tarefaAssincronaExecucaoService.marcarExecucaoComErro(execucao, mensagemErro);
    }

    /**
     * Passing null makes the overload skip adding a parameter and saving the task, so only the
     * execution is finished.
     */
    public void finalizarExecucao(final TarefaAssincronaExecucao execucao) {
        this.finalizarExecucao(execucao, null);
    }

    /**
     * When a parameter is given, it is added to the task and the task is saved before the
     * execution is finalized. The execution is then pointed at the instance returned by save, so
     * finalizing works on the saved task.
     */
    public void finalizarExecucao(final TarefaAssincronaExecucao execucao, final TarefaAssincronaParametro parametro) {
        if (Objects.nonNull(parametro)) {
            execucao.getTarefaAssincrona().addParametro(parametro);

            final TarefaAssincrona tarefaSalva = tarefaAssincronaRepository.save(execucao.getTarefaAssincrona());
            execucao.setTarefaAssincrona(tarefaSalva);
        }
        tarefaAssincronaExecucaoService.finalizarExecucao(execucao);
    }

    /**
     * True only when the repository returns a non-null, non-empty list of executions that match
     * the task type and the parameter key/value pair.
     */
    public boolean existsProcessoEmExecucao(final TipoTarefaAssincrona tipoTarefaAssincrona, final String chave, final String valor) {
        final List<TarefaAssincronaExecucao> tarefaAssincronaEmProcessamento = tarefaAssincronaRepository
                .getTarefaAssincronaEmProcessamento(tipoTarefaAssincrona, chave, valor);

        return !Objects.isNull(tarefaAssincronaEmProcessamento) && !tarefaAssincronaEmProcessamento.isEmpty();
    }

    /**
     * Guard to call before creating a task. It logs the type, key and value at info level, then
     * throws if a matching execution is still in progress.
     */
    public void beforeStartTarefaAssincrona(final TipoTarefaAssincrona tipo, final String chave, final String valor) {
        if (this.existsProcessoEmExecucao(tipo, chave, valor)) {
            LOGGER.info("Já existe uma tarefa em execução com os parametros TipoTarefaAssincrona {} Chave {} Valor {}", tipo, chave, valor);
            throw new EloValidationException("Já existe uma tarefa em execução para essa rotina!");
        }
    }

    /**
     * Stores the lot id as a NUMBER parameter under ID_LOTE_CDA. A null id fails at toString
     * before anything is saved.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized TarefaAssincronaExecucao createTarefaAssincronaImpressaoAgrupadaLoteCDA(final Long idLoteCDA) {
        final TarefaAssincrona tarefa = new TarefaAssincrona();
        tarefa.setTipo(TipoTarefaAssincrona.IMPRESSAO_CDA_LOTE);

        final TarefaAssincronaParametro parametro = new TarefaAssincronaParametro();
        parametro.setTarefaAssincrona(tarefa);
        parametro.setTipo(TipoParametro.NUMBER);
        parametro.setChave("ID_LOTE_CDA");
        parametro.setValor(idLoteCDA.toString());

        tarefa.addParametro(parametro);

        final TarefaAssincronaExecucao execucao = new TarefaAssincronaExecucao();
        execucao.setSituacao(SituacaoTarefaAssincrona.PROCESSANDO);
        tarefa.addExecucao(execucao);

        tarefaAssincronaRepository.save(tarefa);
        return execucao;
    }

    /**
     * Same pattern as the CDA lot method, with the id stored under ID_LOTE_PETICAO. A null id
     * fails at toString.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized TarefaAssincronaExecucao createTarefaASsincronaImpressaoAgrupadaLotePeticao(final Long idLotePeticao) {
        final TarefaAssincrona tarefa = new TarefaAssincrona();
        tarefa.setTipo(TipoTarefaAssincrona.IMPRESSAO_PETICAO_LOTE);

        final TarefaAssincronaParametro parametro = new TarefaAssincronaParametro();
        parametro.setTarefaAssincrona(tarefa);
        parametro.setTipo(TipoParametro.NUMBER);
        parametro.setChave("ID_LOTE_PETICAO");
        parametro.setValor(idLotePeticao.toString());

        tarefa.addParametro(parametro);

        final TarefaAssincronaExecucao execucao = new TarefaAssincronaExecucao();
        execucao.setSituacao(SituacaoTarefaAssincrona.PROCESSANDO);
        tarefa.addExecucao(execucao);

        tarefaAssincronaRepository.save(tarefa);
        return execucao;
    }

    /**
     * The id arrives as a String and is stored unchanged, although the parameter type is NUMBER.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized TarefaAssincronaExecucao createTarefaAssincronaImpressaoLoteComunicado(final String idComunicado) {
        final TarefaAssincrona tarefa = new TarefaAssincrona();
        tarefa.setTipo(TipoTarefaAssincrona.IMPRESSAO_COMUNICADO_LOTE);

        final TarefaAssincronaParametro parametro = new TarefaAssincronaParametro();
        parametro.setTarefaAssincrona(tarefa);
        parametro.setTipo(TipoParametro.NUMBER);
        parametro.setChave("ID_LOTE_COMUNICADO");
        parametro.setValor(idComunicado);

        tarefa.addParametro(parametro);

        final TarefaAssincronaExecucao execucao = new TarefaAssincronaExecucao();
        execucao.setSituacao(SituacaoTarefaAssincrona.PROCESSANDO);
        tarefa.addExecucao(execucao);

        tarefaAssincronaRepository.save(tarefa);
        return execucao;
    }

    /**
     * Stores the String id unchanged under ID_PAGAMENTO_LOTE with type NUMBER, then starts the
     * execution in PROCESSANDO.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized TarefaAssincronaExecucao createTarefaAssincronaVerificacaoPamanentoLote(final String idPagamentoLote) {
        final TarefaAssincrona tarefa = new TarefaAssincrona();
        tarefa.setTipo(TipoTarefaAssincrona.VERIFICACAO_PAGAMENTO_LOTE);

        final TarefaAssincronaParametro parametro = new TarefaAssincronaParametro();
        parametro.setTarefaAssincrona(tarefa);
        parametro.setTipo(TipoParametro.NUMBER);
        parametro.setChave("ID_PAGAMENTO_LOTE");
        parametro.setValor(idPagamentoLote);

        tarefa.addParametro(parametro);

        final TarefaAssincronaExecucao execucao = new TarefaAssincronaExecucao();
        execucao.setSituacao(SituacaoTarefaAssincrona.PROCESSANDO);
        tarefa.addExecucao(execucao);

        tarefaAssincronaRepository.save(tarefa);
        return execucao;
    }

    /**
     * Records three parameters: ID_PARCELAMENTO taken from chave, plus PARCELA_INICIAL and
     * PARCELA_FINAL written with toString. A null installment bound fails before the save.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized TarefaAssincronaExecucao criarTarefaAssincronaParcelamentoCarne(final String chave, final Long parcelaInicial,
                                                                                        final Long parcelaFinal) {
        final TarefaAssincrona tarefa = new TarefaAssincrona();
        tarefa.setTipo(TipoTarefaAssincrona.PARCELAMENTO_GERACAO_CARNE);

        final TarefaAssincronaParametro parametro = new TarefaAssincronaParametro();
        parametro.setTarefaAssincrona(tarefa);
        parametro.setTipo(TipoParametro.NUMBER);
        parametro.setChave("ID_PARCELAMENTO");
        parametro.setValor(chave);

        tarefa.addParametro(parametro);

        final TarefaAssincronaParametro parametroParcelaInicial = new TarefaAssincronaParametro();
        parametroParcelaInicial.setTarefaAssincrona(tarefa);
        parametroParcelaInicial.setTipo(TipoParametro.NUMBER);
        parametroParcelaInicial.setChave("PARCELA_INICIAL");
        parametroParcelaInicial.setValor(parcelaInicial.toString());

        tarefa.addParametro(parametroParcelaInicial);

        final TarefaAssincronaParametro parametroParcelaFinal = new TarefaAssincronaParametro();
        parametroParcelaFinal.setTarefaAssincrona(tarefa);
        parametroParcelaFinal.setTipo(TipoParametro.NUMBER);
        parametroParcelaFinal.setChave("PARCELA_FINAL");
        parametroParcelaFinal.setValor(parcelaFinal.toString());

        tarefa.addParametro(parametroParcelaFinal);

        final TarefaAssincronaExecucao execucao = new TarefaAssincronaExecucao();
        execucao.setSituacao(SituacaoTarefaAssincrona.PROCESSANDO);
        tarefa.addExecucao(execucao);

        tarefaAssincronaRepository.save(tarefa);
        return execucao;
    }

    /**
     * Single parameter ID_PARCELAMENTO_ASSINCRONO holding the given key as text.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized TarefaAssincronaExecucao createTarefaAssincronaGeracaoParcelamento(final String chaveParcelamento) {
        final TarefaAssincrona tarefa = new TarefaAssincrona();
        tarefa.setTipo(TipoTarefaAssincrona.GERACAO_PARCELAMENTO);

        final TarefaAssincronaParametro parametro = new TarefaAssincronaParametro();
        parametro.setTarefaAssincrona(tarefa);
        parametro.setTipo(TipoParametro.NUMBER);
        parametro.setChave("ID_PARCELAMENTO_ASSINCRONO");
        parametro.setValor(chaveParcelamento);

        tarefa.addParametro(parametro);

        final TarefaAssincronaExecucao execucao = new TarefaAssincronaExecucao();
        execucao.setSituacao(SituacaoTarefaAssincrona.PROCESSANDO);
        tarefa.addExecucao(execucao);

        tarefaAssincronaRepository.save(tarefa);
        return execucao;
    }

    /**
     * Single parameter CHAVE_ID_GERACAO_ARQUIVO_GRAFICA holding the given key as text.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized TarefaAssincronaExecucao createTarefaAssincronaGeracaoArquivoGrafica(final String chaveImpressaoCarne) {
        final TarefaAssincrona tarefa = new TarefaAssincrona();
        tarefa.setTipo(TipoTarefaAssincrona.GERACAO_ARQUIVO_GRAFICA);

        final TarefaAssincronaParametro parametro = new TarefaAssincronaParametro();
        parametro.setTarefaAssincrona(tarefa);
        parametro.setTipo(TipoParametro.NUMBER);
        parametro.setChave("CHAVE_ID_GERACAO_ARQUIVO_GRAFICA");
        parametro.setValor(chaveImpressaoCarne);

        tarefa.addParametro(parametro);

        final TarefaAssincronaExecucao execucao = new TarefaAssincronaExecucao();
        execucao.setSituacao(SituacaoTarefaAssincrona.PROCESSANDO);
        tarefa.addExecucao(execucao);

        tarefaAssincronaRepository.save(tarefa);
        return execucao;
    }

    /**
     * Single parameter CHAVE_ID_IMPRESSAO_CARNE_LOTE_PDF holding the given key as text.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized TarefaAssincronaExecucao createTarefaAssincronaImpressaoCarneLotePdf(final String chaveImpressaoCarne) {
        final TarefaAssincrona tarefa = new TarefaAssincrona();
        tarefa.setTipo(TipoTarefaAssincrona.IMPRESSAO_CARNE_LOTE_PDF);

        final TarefaAssincronaParametro parametro = new TarefaAssincronaParametro();
        parametro.setTarefaAssincrona(tarefa);
        parametro.setTipo(TipoParametro.NUMBER);
        parametro.setChave("CHAVE_ID_IMPRESSAO_CARNE_LOTE_PDF");
        parametro.setValor(chaveImpressaoCarne);

        tarefa.addParametro(parametro);

        final TarefaAssincronaExecucao execucao = new TarefaAssincronaExecucao();
        execucao.setSituacao(SituacaoTarefaAssincrona.PROCESSANDO);
        tarefa.addExecucao(execucao);

        tarefaAssincronaRepository.save(tarefa);
        return execucao;
    }

    /**
     * Builds its parameters through addParameter rather than inline code. ANO and MES are always
     * recorded, while ID_PARCELAMENTO is recorded only when the DTO carries one.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized TarefaAssincronaExecucao createTarefaAssincronaAtualizacaoMonetariaDeParcelamento(final AtualizacaoMonetariaDTO params) {
        final TarefaAssincrona tarefa = new TarefaAssincrona();
        tarefa.setTipo(TipoTarefaAssincrona.ATUALIZACAO_MONETARIA_PARCELAMENTO);

        this.addParameter(tarefa, TipoParametro.NUMBER, "ANO", params.getAno());
        this.addParameter(tarefa, TipoParametro.NUMBER, "MES", params.getMes());
        
        if (params.getIdparcelamento() != null) {
        	this.addParameter(tarefa, TipoParametro.NUMBER, "ID_PARCELAMENTO", params.getIdparcelamento());
        }

        // The execution comes from TarefaAssincronaExecucao.start instead of having its situation
        // set here. It must still be added to the task so the single save below includes it.
        final TarefaAssincronaExecucao execucao = TarefaAssincronaExecucao.start(tarefa);
        tarefa.addExecucao(execucao);

        tarefaAssincronaRepository.save(tarefa);
        return execucao;
    }

    /**
     * Builds a parameter linked back to the task and adds it. String.valueOf turns any value into
     * text: a number 12 becomes "12", and a null value becomes the text "null".
     */
    private void addParameter(TarefaAssincrona tarefa, TipoParametro tipo, String chave, Object valor) {

        final TarefaAssincronaParametro parametro = new TarefaAssincronaParametro();
        parametro.setTarefaAssincrona(tarefa);
        parametro.setTipo(tipo);
        parametro.setChave(chave);
        parametro.setValor(String.valueOf(valor));

        tarefa.addParametro(parametro);
    }
}

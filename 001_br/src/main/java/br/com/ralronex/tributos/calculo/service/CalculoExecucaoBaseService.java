package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoRoot;
import br.com.ralronex.tributos.calculo.dto.CadastroImobiliarioCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CadastroMobiliarioCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoBuildDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoContext;
import br.com.ralronex.tributos.calculo.dto.CalculoImobiliarioContext;
import br.com.ralronex.tributos.calculo.dto.CalculoMobiliarioContext;
import br.com.ralronex.tributos.calculo.dto.CampoDinamicoScriptDTO;
import br.com.ralronex.tributos.calculo.exception.CalculoException;
import br.com.ralronex.tributos.calculo.repository.CadastroImobiliarioCalculoRepository;
import br.com.ralronex.tributos.calculo.repository.CadastroMobiliarioCalculoRepository;
import br.com.ralronex.tributos.calculo.repository.CadastroRuralCalculoRepository;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.calculo.CalculoConfigBase;
import br.com.ralronex.tributos.domain.calculo.TipoCalculoConfig;

import com.google.common.base.Stopwatch;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.convert.ConversionService;

import static br.com.ralronex.tributos.calculo.service.CalculoParser.extractCamposDinamicos;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

@Slf4j
@RequiredArgsConstructor()
public abstract class CalculoExecucaoBaseService<T extends CalculoConfigBase> {

    private final CadastroImobiliarioCalculoRepository cadastroImobiliarioCalculoRepository;
    private final ConversionService conversionService;
    private final TabelaValorService tabelaValorService;
    private final CadastroMobiliarioCalculoRepository cadastroMobiliarioCalculoRepository;
    private final CadastroRuralCalculoRepository cadastroRuralCalculoRepository;

    /**
     * Executa cálculo.
     *
     * @param configs the configs     {@link List}
     * @param exercicio         exercício    {@link Long}
     * @param filtro          filtro para listar os cadastros {@link String}
     * @param segmento              a sequência do segmento {@link Long}
     * @param traceAtivo     ativo de trace {@link Boolean}
     * @param dataReferencia data de referência {@link LocalDate}
     * @return the list {@link List}
     */
    public List<CadastroCalculoRoot> calcular(List<T> configs, Long exercicio, String filtro, Long segmento, Boolean traceAtivo, LocalDate dataReferencia) {
        return calcular(configs, exercicio, filtro, segmento, traceAtivo, dataReferencia, null);
    }

    /**
     * Executa cálculo.
     *
     * @param configs the configs     {@link List}
     * @param exercicio         exercício    {@link Long}
     * @param filtro          filtro para listar os cadastros {@link String}
     * @param traceAtivo     ativo de trace {@link Boolean}
     * @param dataReferencia data de referência {@link LocalDate}
     * @return the list {@link List}
     */
    public List<CadastroCalculoRoot> calcular(List<T> configs, Long exercicio, String filtro, Boolean traceAtivo, LocalDate dataReferencia) {
        return calcular(configs, exercicio, filtro, null, traceAtivo, dataReferencia);
    }

    /**
     * Executa cálculo.
     *
     * @param configs the configs     {@link List}
     * @param exercicio         exercício    {@link Long}
     * @param filtro          filtro para listar os cadastros {@link String}
     * @param segmento              a sequência do segmento {@link Long}
     * @param traceAtivo     ativo de trace {@link Boolean}
     * @param dataReferencia data de referência {@link LocalDate}
     * @param customizer     representa uma alteração a ser realizada na lista de cadastros antes do início do cálculo {@link UnaryOperator}
     * @return the list {@link List}
     */
    protected List<CadastroCalculoRoot> calcular(List<T> configs, Long exercicio, String filtro, Long segmento, Boolean traceAtivo, LocalDate dataReferencia, UnaryOperator<List<CadastroCalculoRoot>> customizer) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        Set<CampoDinamicoScriptDTO> camposDinamicos = extractCamposDinamicos(configs);
        List<CadastroCalculoRoot> root = loadCadastros(configs, filtro, segmento, exercicio, camposDinamicos, dataReferencia);

        if (Objects.nonNull(customizer)) {
            root = customizer.apply(root);
        }

        stopwatch.stop();
        log.debug("Carregando {} cadastros - {} m {} s {} ms - {} ns", root.size(), stopwatch.elapsed(MINUTES), stopwatch.elapsed(SECONDS), stopwatch.elapsed(MILLISECONDS),
                stopwatch.elapsed(NANOSECONDS));
        if (root.isEmpty()) {
            throw new CalculoException("Não foram encontrados cadastros para o filtro informado.");
        }

        return calcular(root, configs, traceAtivo, exercicio);
    }

    /**
     * Executa cálculo.
     *
     * @param cadastros the cadastros     {@link List}
     * @param configs   the configs       {@link List}
     * @param traceAtivo     ativo de trace {@link Boolean}
     * @param exercicio         exercício    {@link Long}
     * @return the list {@link List}
     */
    public List<CadastroCalculoRoot> calcular(List<CadastroCalculoRoot> cadastros, List<T> configs, Boolean traceAtivo, Long exercicio) {
        CalculoTabelaValores calculoTabelaValores = carregaTabelaValores(exercicio);

        for (T config : configs) {
            CalculoBuildDTO calculoBuildDTO = getFormulaCompilada(config, traceAtivo);
            config.setCalculoBuildDTO(calculoBuildDTO);
            config.getCalculoBuildDTO().getContext().setCalculoTabelaValores(calculoTabelaValores);
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        cadastros.forEach(cadastro -> executeCalculo(configs, cadastro));
        stopwatch.stop();
        log.debug("Execution time: {} cadastros -  {} ms  - {} ns", cadastros.size(), stopwatch.elapsed(MILLISECONDS), stopwatch.elapsed(NANOSECONDS));

        return cadastros;
    }

    protected CalculoTabelaValores carregaTabelaValores(final Long exercicio) {
        return new CalculoTabelaValores(conversionService, tabelaValorService.findByExercicio(exercicio));
    }

    /**
     * Recuperar o cálculo compilado.
     *
     * @param config    the config {@link CalculoConfigBase}
     * @param traceAtivo ativo de trace {@link Boolean}
     * @return the cálculo compilado {@link CalculoBuildDTO}
     */
    public CalculoBuildDTO getFormulaCompilada(T config, Boolean traceAtivo) {
        try {
            String scriptParsed = CalculoParser.parseLinhas(config.getScript(), config.getIdentificadorResultado(), config.getIdentificadorBaseCalculo(),
                    config.getIdentificadorCondicao(), "",
                    config.getIdentificadorAliquota(), "", "");
            Stopwatch stopwatch = Stopwatch.createStarted();
            CalculoBuildDTO calculoBuildDTO = CalculoBuild.buildCalculo(scriptParsed,traceAtivo, config.getTipoDivida(), config.getTipoCadastro());
            stopwatch.stop();
            log.debug("Build time {}: {} ms - {} ns ", config.getIdentificadorLog(), stopwatch.elapsed(MILLISECONDS), stopwatch.elapsed(NANOSECONDS));
            return calculoBuildDTO;
        } catch (Exception e) {
            throw new CalculoException(String.format("Erro ao compilar o cálculo %s", config.getIdentificadorLog()), e);
        }
    }

    /**
     * Executa o cálculo propriamente dito.
     *
     * @param configs configs do cálculo, do tipo {@code T}
     * @param root   objeto pai dos cadastros a serem calculados
     */
    protected void executeCalculo(List<T> configs, CadastroCalculoRoot root) {
        for(T config: configs) {
            try {
                if (TipoCalculoConfig.GERAL.equals(config.getTipo())) {
                    executeCalculoGeral(root, config);
                } else {
                    executeCalculoPorSegmento(root, config);
                }
            } catch (InvocationTargetException e) {
                log.error("Erro ao calcular {} do cadastro {}-{}: {}", config.getIdentificadorLog(), root.getTipoCadastro(), root.getCadastroGeral(), e);
                root.addInconsistencia(config, e.getTargetException().getMessage());
            } catch (Exception e) {
                log.error("Erro ao calcular {} do cadastro {}-{}: {}", config.getIdentificadorLog(), root.getTipoCadastro(), root.getCadastroGeral(), e);
                root.addInconsistencia(config, e.getMessage());
            }
        }
    }

    private void executeCalculoPorSegmento(CadastroCalculoRoot root, T config) throws InvocationTargetException, IllegalAccessException {
        for (CadastroCalculoDTO cadastro : root.getChildren()) {
            Stopwatch stopwatch = Stopwatch.createStarted();

            setVariaveisCadastro(config.getCalculoBuildDTO().getContext(), cadastro);

            CalculoContext context = CalculoBuild.evaluate(config.getCalculoBuildDTO());
            cadastro.addResultado(config, context);
            stopwatch.stop();
            log.trace("Cadastro: {}-{} - {} - Evaluation time: {} ms  - {} ns", root.getTipoCadastro(), root.getCadastroGeral(), config.getIdentificadorLog(),
                    stopwatch.elapsed(MILLISECONDS), stopwatch.elapsed(NANOSECONDS));
        }
    }

    private void executeCalculoGeral(CadastroCalculoRoot root, T config) throws InvocationTargetException, IllegalAccessException {
        Stopwatch stopwatch = Stopwatch.createStarted();

        setVariaveisCadastro(config.getCalculoBuildDTO().getContext(), root.getChildren().get(0));

        CalculoContext context = CalculoBuild.evaluate(config.getCalculoBuildDTO());
        root.addResultado(config, context);
        stopwatch.stop();
        log.trace("Cadastro: {}-{} - {} - Evaluation time: {} ms  - {} ns", root.getTipoCadastro(), root.getCadastroGeral(), config.getIdentificadorLog(),
                stopwatch.elapsed(MILLISECONDS), stopwatch.elapsed(NANOSECONDS));
    }

    private void setVariaveisCadastro(CalculoContext context, CadastroCalculoDTO cadastro) {
        if (context instanceof CalculoImobiliarioContext) {
            ((CalculoImobiliarioContext)context).setCadastro(((CadastroImobiliarioCalculoDTO)cadastro).getCadastro());
            ((CalculoImobiliarioContext)context).setSegmento(((CadastroImobiliarioCalculoDTO)cadastro).getSegmento());
            ((CalculoImobiliarioContext)context).setTestada(((CadastroImobiliarioCalculoDTO)cadastro).getTestada());
            ((CalculoImobiliarioContext)context).setTestadagenerica(((CadastroImobiliarioCalculoDTO)cadastro).getTestadaGenerica());
        } else if (context instanceof CalculoMobiliarioContext) {
            ((CalculoMobiliarioContext)context).setCadastro(((CadastroMobiliarioCalculoDTO)cadastro).getCadastro());
            ((CalculoMobiliarioContext)context).setAtividade(((CadastroMobiliarioCalculoDTO)cadastro).getAtividade());
            ((CalculoMobiliarioContext)context).setCnae(((CadastroMobiliarioCalculoDTO)cadastro).getCnae());
            ((CalculoMobiliarioContext)context).setServico(((CadastroMobiliarioCalculoDTO)cadastro).getServico());
        }
    }

    protected List<CadastroCalculoRoot> loadCadastros(List<T> configs, String filtro, Long segmento, Long exercicio, Set<CampoDinamicoScriptDTO> camposDinamicos,
                                                      LocalDate dataReferencia) {
        if (configs.isEmpty()) {
            throw new CalculoException("Não foi informado script para execução do cálculo.");
        }
        T config = configs.get(0);
        TipoCadastro tipoCadastro = Calculo.getTipoCadastroByTipoDivida(config.getTipoDivida(), config.getTipoCadastro());
        if (tipoCadastro.isImobiliario()) {
            return cadastroImobiliarioCalculoRepository.loadCadastros(filtro, segmento, exercicio, camposDinamicos);
        } else if (tipoCadastro.isMobiliario()) {
            return cadastroMobiliarioCalculoRepository.loadCadastros(filtro, exercicio, camposDinamicos, dataReferencia);
        } else if (tipoCadastro.isRural()) {
            return cadastroRuralCalculoRepository.loadCadastros(filtro, exercicio, camposDinamicos);
        }

        throw new EloValidationException(String.format("Não há implementação de cálculo para o tipo de dívida %s.", config.getTipoDivida()));

    }
}

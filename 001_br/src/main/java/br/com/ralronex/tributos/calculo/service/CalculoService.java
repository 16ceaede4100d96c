/*
 * Runs a tax calculation (Calculo) from simulation through debit generation, print lots and
 * constitution of debits, with each stage checking and then setting the calculation's
 * SituacaoCalculo. Almost every public method loads the Calculo by id and rejects it if its
 * situation does not fit, so the guards impose an order: simulation, per-cadastro calculation,
 * SIMULACAO_GERADA, GERANDO_DEBITO, debit per cadastro, DEBITO_GERADO, LOTE_GERADO, then
 * constitution. Formula execution is delegated to CalculoTributoExecucaoService, and its results
 * are parsed into CalculoCadastro rows. Those rows are checked against the minimum-value exemption
 * parameter and the value tables of the exercise. Calculated values tied to dynamic fields are
 * written back as Resposta records.
 */
package br.com.ralronex.tributos.calculo.service;

import static br.com.ralronex.tributos.calculo.domain.SituacaoCalculo.DEBITO_GERADO;
import static br.com.ralronex.tributos.calculo.domain.SituacaoCalculo.ERRO_GERACAO_DEBITO;
import static br.com.ralronex.tributos.calculo.domain.SituacaoCalculo.GERANDO_DEBITO;
import static br.com.ralronex.tributos.calculo.domain.SituacaoCalculo.GERANDO_SIMULACAO;
import static br.com.ralronex.tributos.calculo.domain.SituacaoCalculo.LOTE_GERADO;
import static br.com.ralronex.tributos.calculo.domain.SituacaoCalculo.SIMULACAO_CANCELADA;
import static br.com.ralronex.tributos.calculo.domain.SituacaoCalculo.SIMULACAO_GERADA;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.domain.CalculoLinha;
import br.com.ralronex.tributos.calculo.domain.SituacaoCalculo;
import br.com.ralronex.tributos.calculo.domain.TipoCalculo;
import br.com.ralronex.tributos.calculo.dto.CalculoCadastroResumidoDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoResumoDTO;
import br.com.ralronex.tributos.calculo.dto.SimulacaoCalculoDTO;
import br.com.ralronex.tributos.calculo.repository.CalculoCadastroRepository;
import br.com.ralronex.tributos.calculo.repository.CalculoRepository;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.TipoDivida;
import br.com.ralronex.tributos.domain.TipoFormaPagamento;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;
import br.com.ralronex.tributos.domain.calculo.TipoCalculoConfig;
import br.com.ralronex.tributos.domain.camposdinamicos.Campo;
import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaMobiliario;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaSegmento;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaTerreno;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSegmento;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;
import br.com.ralronex.tributos.dto.CalculoFormaPagamentoDTO;
import br.com.ralronex.tributos.repository.camposdinamicos.RespostaRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.DividaService;
import br.com.ralronex.tributos.service.GeraDebitoService;
import br.com.ralronex.tributos.service.ParametroEntidadeExercicioService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.criteria.JoinType;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.ConversionService;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Every field declared here is final and comes in through the Lombok-generated constructor, so
 * each method works only with what it loads by id or receives as arguments.
 */
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class CalculoService extends CrudService<Calculo, Long> {

  private final CalculoRepository calculoRepository;
  private final CalculoTributoExecucaoService calculoTributoExecucaoService;
  private final CalculoTributoService calculoTributoService;
  private final CalculoCadastroRepository calculoCadastroRepository;
  private final DividaService dividaService;
  private final GeraDebitoService geraDebitoService;
  private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;
  private final CalculoCadastroService calculoCadastroService;
  private final CalculoLoteImpressaoService calculoLoteImpressaoService;
  private final RespostaRepository respostaRepository;
  private final ConversionService conversionService;
  private final TabelaValorService tabelaValorService;

  /**
   * Loads the dividas of the exercise and tipo that have calculation scripts, then resolves each
   * requested divida id against that list; an id outside the list throws. The result keeps the
   * request order, and a repeated id yields the same Divida twice.
   */
  public Calculo createSimulacao(SimulacaoCalculoDTO simulacaoCalculoDTO) {
    var dividas = findDividasByExercicioAndTipoDivida(simulacaoCalculoDTO.getAno(),
        simulacaoCalculoDTO.getTipoDivida());

    var dividasFiltradas = simulacaoCalculoDTO.getDividas().stream()
        .map(idDivida -> dividas.stream()
            .filter(divida -> divida.getId().equals(idDivida))
            .findFirst()
            .orElseThrow(() -> new EloValidationException(
                String.format("Nāo foram encontradas fórmulas para calcular os tributos "
                        + "da dívida %d no exercício de %d.", idDivida,
                    simulacaoCalculoDTO.getAno())))
        ).collect(Collectors.toList());

    var calculo = simulacaoCalculoDTO.toEntity(dividasFiltradas);

    // The new simulation is stamped with the current user and today's date, and it starts in
    // GERANDO_SIMULACAO until every cadastro has been calculated.
    calculo.setUsuario(SecurityUtils.getUserAise());
    calculo.setDataCalculo(LocalDate.now());
    calculo.setSituacao(GERANDO_SIMULACAO);
    calculo.setTipo(simulacaoCalculoDTO.getTipo());

    // The filter check runs before save, so a rejected filter leaves nothing persisted.
    calculoTributoExecucaoService.verifyFiltroTemUmCadastroGeralPeloMenos(
        calculo.buildFilterCadastros()
    );

    save(calculo, null);

    return calculo;
  }

  /**
   * One instance can be passed to every calcularByCadastroSemCompilarFormulas and
   * gerarDebitoCadastroConsistente call of the same exercise, so the tables are read once per
   * exercise rather than once per cadastro.
   */
  public CalculoTabelaValores loadCalculoTabelaValores(Long exercicio) {
    return new CalculoTabelaValores(conversionService,
        tabelaValorService.findByExercicio(exercicio));
  }

  /**
   * Calculates a single cadastro geral with tributos whose formulas are already prepared, and
   * restricts the filter to that id, formatted as a plain decimal (42 becomes "42"). An empty
   * result throws. Each parsed CalculoCadastro is then checked against the minimum-value
   * parameter, which may be null, and against its divida's value table.
   */
  public List<CalculoCadastro> calcularByCadastroSemCompilarFormulas(Calculo calculo,
      List<CalculoTributo> tributos, Long idCadastroGeral, String parametroIsencaoValorMinimo,
      CalculoTabelaValores calculoTabelaValores) {
    var result = calculoTributoExecucaoService.calcularSemCompilarFormulas(
        tributos, calculo.getExercicio(), calculo.buildFilterCadastrosById(
            String.format("%d", idCadastroGeral)), calculo.getDataLancamento()
        , calculoTabelaValores);

    if (result.isEmpty()) {
      throw new EloValidationException(
          String.format("Falha ao calcular cadastro geral com ID %d.", idCadastroGeral)
      );
    }

    var calculoCadastros = calculo.parseResultados(result);

    calculoCadastros.forEach(calculoCadastro -> {
      calculoCadastro.validateValorMinimoDebitoAndParcela(parametroIsencaoValorMinimo);
      validateTabelaValoresAndGrupoVencimento(calculoCadastro, calculoTabelaValores);
    });

    return calculoCadastros;
  }

  /**
   * Dividas without a value table skip this check. Otherwise the table named by the divida is
   * evaluated for the cadastro's total value. longValue drops any fraction, so a result of 3.7 is
   * validated as group 3.
   */
  private void validateTabelaValoresAndGrupoVencimento(CalculoCadastro calculoCadastro,
      CalculoTabelaValores calculoTabelaValores) {
    if (Objects.isNull(calculoCadastro.getDivida().getTabelaValor())) {
      return;
    }

    Long grupoVencimento = calculoTabelaValores.calculaTabelaValores(
        calculoCadastro.getDivida().getTabelaValor().getNome(),
        calculoCadastro.getValorTotal()
    ).longValue();

    calculoCadastro.validateIdentificadorGrupoVencimento(grupoVencimento);
  }

  /**
   * allMatch is true for an empty cadastro list, so a calculation with no cadastros also moves to
   * SIMULACAO_GERADA. If any cadastro is not yet calculated, the situation stays unchanged and
   * nothing is saved.
   */
  public void updateSituacaoSimulacaoGeradaSeTodosCadastrosCalculados(Long idCalculo) {
    var calculo = findCalculoById(idCalculo);
    if (calculo.getCadastros().stream().allMatch(CalculoCadastro::calculou)) {
      calculo.setSituacao(SIMULACAO_GERADA);
      save(calculo, null);
    }
  }

  /**
   * Sets the situation with no check of the current one, unlike the other transitions in this
   * service.
   */
  public void updateSituacaoCalculo(Long idCalculo, SituacaoCalculo situacaoCalculo) {
    var calculo = findCalculoById(idCalculo);
    calculo.setSituacao(situacaoCalculo);
    save(calculo, null);
  }

  /**
   * Throws when no divida of the tipo has formulas configured for the exercise, so callers always
   * receive a non-empty list.
   */
  private List<Divida> findDividasByExercicioAndTipoDivida(Long exercicio,
      TipoDivida tipoDivida) {
    var dividas = dividaService.findByExercicioAndTipoDividaAndWithScriptCalculo(exercicio,
        tipoDivida);

    if (dividas.isEmpty()) {
      throw new EloValidationException(
          String.format("Nāo foram encontradas dívidas para o tipoDivida "
                  + "\"%s\" informado no exercício de %d com fórmulas de cálculo configuradas.",
              tipoDivida.getDescricao(), exercicio)
      );
    }

    return dividas;
  }

  /**
   * When no tributo formula exists, the message lists divida codes from getDivida() rather than
   * entity ids, for example "10, 12".
   */
  private List<CalculoTributo> findFormulas(List<Divida> dividas, Long exercicio) {
    var tributos = calculoTributoService.findByDividasAndExercicio(dividas, exercicio);

    if (tributos.isEmpty()) {
      String ids = dividas.stream()
          .map(divida -> divida.getDivida().toString())
          .collect(Collectors.joining(", "));

      throw new EloValidationException(
          String.format("Nāo foram encontradas fórmulas para calcular os tributos da(s) "
              + "dívida(s) %s no exercício de %d.", ids, exercicio)
      );
    }

    return tributos;
  }

  /**
   * Returns null when the exemption parameter is not configured for the exercise; that null is
   * passed as-is to validateValorMinimoDebitoAndParcela.
   */
  private String findParametroIsencaoValorMinimo(Long exercicio) {
    var parametroIsencaoValorMinimo = parametroEntidadeExercicioService.findByExercicioAndModuloAndParametro(
        exercicio, ModuloEnum.MODULO_TRIBUTARIO.getValue(),
        ParametroEntidadeExercicioEnum.ISENCAO_VALORMINIMO_DEBITO.getValue()
    );

    if (Objects.isNull(parametroIsencaoValorMinimo)) {
      return null;
    }

    return parametroIsencaoValorMinimo.getValor();
  }

  /**
   * Recalculation and simulating again are only allowed from SIMULACAO_GERADA; any other situation
   * throws the caller's message.
   */
  private void throwExceptionIfCalculoNaoTemSituacaoGerada(SituacaoCalculo situacaoCalculo,
      String exceptionMessage) {
    if (!SIMULACAO_GERADA.equals(situacaoCalculo)) {
      throw new EloValidationException(exceptionMessage);
    }
  }

  /**
   * Lists the cadastros of one calculation a page at a time. The id restriction is built as an
   * RSQL clause, for example "calculo.id==7".
   */
  public Page<CalculoCadastroResumidoDTO> findCadastrosWithPagination(
      Long id, String search, Boolean somenteInconsistentes,
      Pageable pageable) {
    String idClause = String.format("calculo.id==%d", id);

    // The caller's search is parsed on its own and ANDed as a specification, so that no RSQL
    // "or" or parenthesis in it can escape the id restriction.
    Specification<CalculoCadastro> specification =
        RsqlUtils.createSpecFrom(getEm(), CalculoCadastro.class, idClause);
    if (StringUtils.isNotBlank(search)) {
      specification = specification.and(RsqlUtils.createSpecFrom(getEm(), CalculoCadastro.class, search));
    }

    // A null somenteInconsistentes counts as false. The inner join on inconsistencias keeps only
    // cadastros with at least one inconsistency. distinct stops a cadastro with several
    // inconsistencies from appearing once per inconsistency, which would also distort the page
    // counts. conjunction() adds no extra predicate, because the join alone does the filtering.
    if (Boolean.TRUE.equals(somenteInconsistentes)) {
      Specification<CalculoCadastro> inconsistentesSpecification = (root, query, criteriaBuilder) -> {
        root.join("inconsistencias", JoinType.INNER);
        query.distinct(true);
        return criteriaBuilder.conjunction();
      };

      specification = specification.and(inconsistentesSpecification);
    }

    return calculoCadastroRepository.findAll(specification, pageable)
        .map(CalculoCadastroResumidoDTO::from);
  }

  /**
   * Both the calculation and the cadastro must exist; either missing id throws.
   */
  public CalculoCadastro recalcularCadastro(Long idCalculo, Long idCalculoCadastro) {
    var calculo = findCalculoById(idCalculo);
    var calculoCadastro = calculoCadastroService.findById(idCalculoCadastro).orElseThrow(
        () -> new EloValidationException(
            String.format("Cálculo cadastro %d não encontrado.", idCalculoCadastro)));

    return recalcularCadastro(calculo, calculoCadastro);
  }

  /**
   * Recalculates one cadastro from its own divida's formulas, using the compiling calcular path
   * with a flag that is true for TipoCalculo.SIMPLES. Only the first result is applied. Only the
   * minimum-value check is repeated afterwards, and the updated cadastro is saved.
   */
  private CalculoCadastro recalcularCadastro(Calculo calculo, CalculoCadastro calculoCadastro) {
    throwExceptionIfCalculoNaoTemSituacaoGerada(calculo.getSituacao(), String.format(
        "Cálculo com situação %s não permite recálculo.",
        calculo.getSituacao().getDescricao()));

    var dividas = Collections.singletonList(calculoCadastro.getDivida());
    var tributos = findFormulas(dividas, calculo.getExercicio());

    var result = calculoTributoExecucaoService.calcular(
        tributos, calculo.getExercicio(),
        calculo.buildFilterCadastrosById(String.format("%d",
            calculoCadastro.getCadastro().getId())),
        calculo.getTipo().equals(TipoCalculo.SIMPLES), calculo.getDataLancamento());

    if (result.isEmpty()) {
      // The message identifies the cadastro as tipo value and cadastro geral joined by a slash.
      throw new EloValidationException(String.format("Falha ao recalcular cadastro %d/%d.",
          calculoCadastro.getCadastro().getTipoCadastro().getValue(),
          calculoCadastro.getCadastro().getCadastroGeral())
      );
    }

    var parametroIsencaoValorMinimo = findParametroIsencaoValorMinimo(calculo.getExercicio());

    // Any results after the first one are ignored.
    calculoCadastro.recalcularResultado(result.get(0));

    calculoCadastro.validateValorMinimoDebitoAndParcela(parametroIsencaoValorMinimo);

    return calculoCadastroService.save(calculoCadastro, null);
  }

  /**
   * The calculation is loaded once and shared by every recalculation. The situation guard runs per
   * cadastro, so a calculation outside SIMULACAO_GERADA fails on the first inconsistent cadastro.
   * With no inconsistent cadastros it returns an empty list without any check.
   */
  public List<CalculoCadastro> recalcularAllCadastrosInconsistentes(Long id) {
    var calculo = findCalculoById(id);

    var cadastrosInconsistentes = calculoCadastroService.findInconsistentesByCalculo(id);

    return cadastrosInconsistentes.stream()
        .map(calculoCadastro -> recalcularCadastro(calculo, calculoCadastro))
        .collect(Collectors.toList());
  }

  /**
   * An already cancelled simulation gets its own message; every other situation except
   * SIMULACAO_GERADA gets the generic refusal. The cancelling user and date are recorded.
   */
  public Calculo cancelarSimulacao(Long id) {
    var calculo = findCalculoById(id);
    var situacaoCalculo = calculo.getSituacao();

    if (SIMULACAO_CANCELADA.equals(situacaoCalculo)) {
      throw new EloValidationException(
          String.format("A simulação com ID %d já está cancelada.", calculo.getId()));
    }
    if (!SIMULACAO_GERADA.equals(calculo.getSituacao())) {
      throw new EloValidationException(String.format("Não é permitido cancelar "
              + "a simulação com uma situação de cálculo diferente de \"%s\".",
          SIMULACAO_GERADA.getDescricao()));
    }

    calculo.setUsuarioCancelamento(SecurityUtils.getUserAise());
    calculo.setDataCancelamento(LocalDate.now());
    calculo.setSituacao(SIMULACAO_CANCELADA);
    save(calculo, null);

    return calculo;
  }

  /**
   * Throws EloValidationException instead of returning an empty Optional, so callers never handle
   * a missing calculation themselves.
   */
  public Calculo findCalculoById(Long id) {
    return calculoRepository.findById(id).orElseThrow(() ->
        new EloValidationException(String.format("Cálculo %d não encontrado.", id)));
  }

  /**
   * Adds the calculated and exempted totals, both taken from repository aggregates over the
   * calculation's cadastros.
   */
  public CalculoResumoDTO findCalculoByIdWithTotais(Long id) {
    var calculo = calculoRepository.findById(id).orElseThrow(() ->
        new EloValidationException(String.format("Cálculo %d não encontrado.", id))
    );

    var totalCalculado = calculoCadastroRepository.getTotalCalculadoByCalculo(id);
    var totalIsencoes = calculoCadastroRepository.getTotalIsencoesByCalculo(id);

    return CalculoResumoDTO.of(calculo, totalCalculado, totalIsencoes);
  }

  /**
   * ERRO_GERACAO_DEBITO is accepted alongside SIMULACAO_GERADA, so a failed debit run can be
   * started again. If every cadastro is inconsistent, which includes the case of no cadastros at
   * all since allMatch is then true, it throws. This save goes straight to the repository rather
   * than through save(calculo, null).
   */
  public Calculo updateCalculoParaGerarDebitos(Long id) {
    var calculo = findCalculoById(id);

    if (!SIMULACAO_GERADA.equals(calculo.getSituacao())
        && !ERRO_GERACAO_DEBITO.equals(calculo.getSituacao())) {
      throw new EloValidationException(
          String.format("Não é possível gerar débito para cálculo com situação %s.",
              calculo.getSituacao().getDescricao())
      );
    }

    if (calculo.getCadastros().stream().allMatch(CalculoCadastro::hasInconsistencia)) {
      throw new EloValidationException("Todos cadastros estão inconsistentes"
          + ", não é possível gerar débito para cadastros nesta situação.");
    }

    calculo.setSituacao(GERANDO_DEBITO);
    calculoRepository.save(calculo);

    return calculo;
  }

  /**
   * Builds the debit for one cadastro and attaches it in memory; nothing in this method persists
   * the cadastro.
   */
  public CalculoCadastro gerarDebitoCadastroConsistente(CalculoCadastro calculoCadastro,
      Long entidade, CalculoTabelaValores calculoTabelaValores) {
    final Debito debito = geraDebitoService.generateDebitoCalculo(
        calculoCadastro, entidade, calculoTabelaValores
    );

    calculoCadastro.setDebito(debito);

    return calculoCadastro;
  }

  /**
   * For each result, keeps the lines that carry a dynamic field. Non-segment tributos use only
   * non-segment fields, summed per field. Segment tributos use only segment fields, summed per
   * segment and field. For example, two lines of one field with 10.5 and 4.5 store 15.0.
   */
  public void salvarCamposDinamicosCalculo(CalculoCadastro calculoCadastro) {
    calculoCadastro.getResultados().forEach(calculoResultado -> {
      var linhasComCampoDinamicoPreenchido = calculoResultado.getLinhas()
          .stream()
          .filter(calculoLinha -> Objects.nonNull(calculoLinha.getCampoDinamico())).collect(
              Collectors.toList());

      if (!TipoCalculoConfig.SEGMENTO.equals(calculoResultado.getCalculoTributo().getTipo())) {
        linhasComCampoDinamicoPreenchido
            .stream()
            .filter(
                calculoLinha -> !FuncionalidadeCampo.SEGMENTO.equals(
                    calculoLinha.getCampoDinamico().getGrupoCampo().getFuncionalidade()))
            .collect(
                Collectors.groupingBy(CalculoLinha::getCampoDinamico,
                    Collectors.reducing((accum, element) -> {
                      // The reducer adds into the first CalculoLinha of the group, so that line's
                      // own valor is changed to the sum.
                      accum.setValor(accum.getValor().add(element.getValor()));
                      return accum;
                    }))
            ).forEach((campo, calculoLinha) -> {
              // A reducing collector inside groupingBy never yields an empty Optional, so the zero
              // default is only a fallback.
              BigDecimal valor = calculoLinha.map(CalculoLinha::getValor).orElse(BigDecimal.ZERO);
              atualizaResposta(calculoCadastro.getCadastro(), null, campo, valor);
            });
      } else {
        linhasComCampoDinamicoPreenchido
            .stream()
            .filter(calculoLinha -> FuncionalidadeCampo.SEGMENTO.equals(
                calculoLinha.getCampoDinamico().getGrupoCampo().getFuncionalidade()))
            .collect(Collectors.groupingBy(CalculoLinha::getIdSegmento, Collectors.groupingBy(
                CalculoLinha::getCampoDinamico, Collectors.reducing((accum, element) -> {
                  accum.setValor(accum.getValor().add(element.getValor()));
                  return accum;
                })
            )))
            .forEach((idSegmento, campoOptionalMap) ->
                campoOptionalMap.forEach((key, value) -> {
                  BigDecimal valor = value.map(CalculoLinha::getValor)
                      .orElse(BigDecimal.ZERO);
                  atualizaResposta(
                      calculoCadastro.getCadastro(), idSegmento, key, valor);
                })
            );
      }
    });
  }

  /**
   * Reuses the first existing answer for the segment, or for the cadastro and field, or creates a
   * new one. It then points the answer at its owner through getReference, which does not load the
   * owner entity. Functionalities other than SEGMENTO, TERRENO and MOBILIARIO throw.
   */
  private void atualizaResposta(CadastroGeral cadastroGeral, Long idSegmento,
      Campo campoDinamico, BigDecimal valor) {
    Resposta resposta = null;
    switch (campoDinamico.getGrupoCampo().getFuncionalidade()) {
      case SEGMENTO:
        resposta = respostaRepository.getRespostasSegmentoFiterByCampo(idSegmento,
            campoDinamico.getId())
            .stream()
            .findFirst()
            .orElse(new RespostaSegmento());
        CadastroImobiliarioSegmento segmento =
            getEm().getReference(CadastroImobiliarioSegmento.class, idSegmento);
        ((RespostaSegmento) resposta).setSegmento(segmento);
        break;
      case TERRENO:
        resposta = respostaRepository.getRespostasTerrenoFilterByCampo(cadastroGeral.getId(),
            campoDinamico.getId())
            .stream()
            .findFirst()
            .orElse(new RespostaTerreno());
        CadastroImobiliario cadastroImobiliario =
            getEm().getReference(CadastroImobiliario.class, cadastroGeral.getId());
        ((RespostaTerreno) resposta).setCadastroImobiliario(cadastroImobiliario);
        break;
      case MOBILIARIO:
        resposta = respostaRepository.getRespostasMobiliarioFilterByCampo(cadastroGeral.getId(),
            campoDinamico.getId())
            .stream()
            .findFirst()
            .orElse(new RespostaMobiliario());
        CadastroMobiliario cadastroMobiliario =
            getEm().getReference(CadastroMobiliario.class, cadastroGeral.getId());
        ((RespostaMobiliario) resposta).setCadastroMobiliario(cadastroMobiliario);
        break;
      default:
        throw new EloValidationException("Tipo de campo dinâmico não implementado "
            + "para resultado de cálculo");
    }
    resposta.setCampo(campoDinamico);
    // "#0.##" keeps at most two decimals and drops trailing zeros, so 15.456 becomes "15.46" and 3
    // becomes "3". Replacing commas turns a locale decimal comma such as "15,46" into "15.46".
    resposta.setValor(new DecimalFormat("#0.##").format(valor).replaceAll(",", "."));
    respostaRepository.save(resposta);
  }

  /**
   * Moves to DEBITO_GERADO once no consistent cadastro is still without a debit; inconsistent
   * cadastros never block the change. It records the user and date, and for SIMPLES calculations
   * it constitutes the debits right away.
   */
  public void updateSituacaoDebitoGeradoSeTodosCadastrosConsistentesComDebito(Long idCalculo) {
    var calculo = findCalculoById(idCalculo);

    if (calculo.getCadastros().stream().noneMatch(
        calculoCadastro -> !calculoCadastro.hasInconsistencia() && Objects.isNull(
            calculoCadastro.getDebito()))) {
      calculo.setSituacao(DEBITO_GERADO);
      calculo.setUsuarioGeracaoDebito(SecurityUtils.getUserAise());
      calculo.setDataGeracaoDebito(LocalDate.now());
      save(calculo, null);

      if (TipoCalculo.SIMPLES.equals(calculo.getTipo())) {
        // The constituirDebitos guard accepts SIMPLES calculations in any situation, so this call
        // passes even though the calculation is only DEBITO_GERADO.
        constituirDebitos(idCalculo);
      }
    }
  }

  /**
   * Allowed only from DEBITO_GERADO, and only when at least one print lot exists, which is checked
   * by an unpaged lookup with an empty search.
   */
  public CalculoResumoDTO finalizarGeracaoLoteImpressao(Long id) {
    var calculo = findCalculoById(id);

    if (SituacaoCalculo.DEBITO_GERADO.equals(calculo.getSituacao())) {

      if (calculoLoteImpressaoService.findbyCalculoId(id, StringUtils.EMPTY, Pageable.unpaged())
          .isEmpty()) {
        throw new EloValidationException("Não é possível finalizar geração de "
            + "lotes de impressão caso não tenha sido gerado nenhum lote.");
      }

      calculo.setSituacao(LOTE_GERADO);
      return CalculoResumoDTO.of(calculoRepository.save(calculo));
    } else {
      throw new EloValidationException(String.format("Não é possível finalizar geração de lotes "
                  + "de impressão para cálculo com situação %s",
              calculo.getSituacao().getDescricao())
      );
    }
  }

  /**
   * Loads the calculation and returns the payment forms that can still be chosen for it.
   */
  public List<CalculoFormaPagamentoDTO> findFormasPagamentosDisponiveis(Long id) {
    final Calculo calculo = findCalculoById(id);

    return findFormasPagamentosDisponiveis(calculo);
  }

  /**
   * Gathers the payment forms of every divida in the calculation. It drops RESTANTE forms, forms
   * with no due date and forms already past due; a form due today is kept. The rest are sorted by
   * divida, then by payment form.
   */
  private List<CalculoFormaPagamentoDTO> findFormasPagamentosDisponiveis(final Calculo calculo) {
    return calculo.getDividas()
        .stream()
        .map(Divida::getFormasPagamento)
        .flatMap(Collection::stream)
        .map(CalculoFormaPagamentoDTO::of)
        .filter(formaPagamento -> !TipoFormaPagamento.RESTANTE.equals(
            formaPagamento.getTipoFormaPagamento())
            && Objects.nonNull(formaPagamento.getVencimento())
            && !LocalDate.now().isAfter(formaPagamento.getVencimento()))
        .sorted(Comparator.comparing(CalculoFormaPagamentoDTO::getDivida)
            .thenComparing(CalculoFormaPagamentoDTO::getFormaPagamento))
        .collect(Collectors.toList());
  }

  /**
   * Every submitted form must be among the available ones; containsAll depends on
   * CalculoFormaPagamentoDTO equality. Any unavailable forms are listed in the error. Each divida
   * must then have at least one form before the set replaces the calculation's current forms.
   */
  public void saveFormasPagamento(Long id, List<CalculoFormaPagamentoDTO> formasPagamento) {
    final Calculo calculo = findCalculoById(id);

    final List<CalculoFormaPagamentoDTO> formasPagamentoDisponiveis =
        findFormasPagamentosDisponiveis(calculo);
    if (!formasPagamentoDisponiveis.containsAll(formasPagamento)) {
      throw new EloValidationException(String.format("As seguintes formas de pagamento não estão"
              + " disponiveís para esse cálculo: %s.", formasPagamento.stream()
          .filter(formaPagamento -> !formasPagamentoDisponiveis.contains(formaPagamento))
          .map(formaPagamento -> String.format("\"%d - %s\" (\"%d - %s\")",
              formaPagamento.getFormaPagamento(), formaPagamento.getDescricaoFormaPagamento(),
              formaPagamento.getDivida(), formaPagamento.getDescricaoDivida()))
          .collect(Collectors.joining(", ")
          )));
    }

    validaDividas(calculo.getDividas(), formasPagamento);

    calculo.replaceAllCalculoFormaPagamento(formasPagamento);

    calculoRepository.save(calculo);
  }

  /**
   * Dividas are matched to forms by divida code (getDivida()), not by entity id. Every divida with
   * no form is named in the error.
   */
  private void validaDividas(List<Divida> dividas, List<CalculoFormaPagamentoDTO> formasPagamento) {
    final List<Divida> dividasNaoConfiguradas = dividas.stream()
        .filter(divida -> formasPagamento.stream()
            .noneMatch(formaPagamento -> formaPagamento.getDivida().equals(divida.getDivida())))
        .collect(Collectors.toList());

    if (!dividasNaoConfiguradas.isEmpty()) {
      throw new EloValidationException(String.format("Necessário configurar pelo menos uma"
              + " forma de pagamento para cada dívida do cálculo. Falta configurar as seguintes "
              + "dívidas: %s.", dividasNaoConfiguradas.stream()
          .map(divida -> String.format("\"%d - %s\"", divida.getDivida(), divida.getDescricao()))
          .collect(Collectors.joining(", ")
          )));
    }
  }

  /**
   * Allowed from CARNE_GERADO or ARQUIVO_GERADO, or for any SIMPLES calculation. A null
   * constituido counts as not constituted. The flag is set only after the debit service returns,
   * so a failure there leaves it unset.
   */
  public void constituirDebitos(Long idCalculo) {
    var calculo = findCalculoById(idCalculo);

    if (!SituacaoCalculo.CARNE_GERADO.equals(calculo.getSituacao())
        && !SituacaoCalculo.ARQUIVO_GERADO.equals(calculo.getSituacao())
        && !TipoCalculo.SIMPLES.equals(calculo.getTipo())) {
      throw new EloValidationException(String.format("Não é possível "
          + "constituir débitos com a situação de cálculo \"%s\".",
          calculo.getSituacao().getDescricao()));
    }

    if (Boolean.TRUE.equals(calculo.getConstituido())) {
      throw new EloValidationException(String.format(
          "O cálculo %d já está com os débitos constituídos.", calculo.getId()
      ));
    }

    geraDebitoService.constituirDebitosCalculo(calculo.getId());
    calculo.setConstituido(true);
    save(calculo, null);
  }

  /**
   * Requires SIMULACAO_GERADA and removes the calculation's cadastro links through the repository.
   * The situation is left unchanged, and the returned calculation is the copy loaded before the
   * removal.
   */
  public Calculo prepareSimularNovamente(Long idCalculo) {
    var calculo = findCalculoById(idCalculo);

    throwExceptionIfCalculoNaoTemSituacaoGerada(calculo.getSituacao(),
        String.format("Não é permitido simular novamente com uma situação de "
                + "cálculo diferente de \"%s\".",
            SIMULACAO_GERADA.getDescricao()));

    calculoRepository.removeVinculoCalculoCadastro(idCalculo);

    return calculo;
  }

}

/*
 * Computes the additions on a tax debt (monetary correction, late-payment fine and interest) and
 * the payment discounts, writing all results back into the AcrescimoDTO it receives. The public
 * calculaAcrescimos overloads load or accept the reference lists (correction entities, correction
 * forms, payment forms, monetary changes, holidays) and funnel every item into the per-item
 * calculaAcrescimos. That method resolves the parameters, converts currency, applies monetary
 * changes, snapshots the principal and due date, then runs correction, fine and interest in that
 * order before the discounts. Correction, fine and interest can feed each other's base through one
 * nested call at composite depth. Tributo and payment-form lookups are memoised in caller-supplied
 * maps shared across a batch.
 */
package br.com.ralronex.tributos.service.acrescimo.calculo;

import static lombok.AccessLevel.PRIVATE;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.BaseCorrecaoMonetaria;
import br.com.ralronex.tributos.domain.BaseJurosCorrecao;
import br.com.ralronex.tributos.domain.BaseMultaCorrecao;
import br.com.ralronex.tributos.domain.DividaFormaPagamentoTributo;
import br.com.ralronex.tributos.domain.Feriado;
import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.MudancaMonetaria;
import br.com.ralronex.tributos.domain.TipoFormaPagamento;
import br.com.ralronex.tributos.domain.TipoSituacaoParcela;
import br.com.ralronex.tributos.domain.Tributo;
import br.com.ralronex.tributos.domain.acrescimo.FormaCalculo;
import br.com.ralronex.tributos.domain.acrescimo.IndiceComposto;
import br.com.ralronex.tributos.domain.acrescimo.TipoCorrecao;
import br.com.ralronex.tributos.domain.acrescimo.ValorIndice;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.dto.acrescimo.CalculaAcrescimoBaseDTO;
import br.com.ralronex.tributos.dto.acrescimo.DividaFormaPagamentoDTO;
import br.com.ralronex.tributos.dto.acrescimo.EntidadeCorrecaoDTO;
import br.com.ralronex.tributos.dto.acrescimo.ParametroCalculoAcrescimoDTO;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.DiaUtilService;
import br.com.ralronex.tributos.service.FeriadoService;
import br.com.ralronex.tributos.service.FormaCorrecaoService;
import br.com.ralronex.tributos.service.FormaPagamentoService;
import br.com.ralronex.tributos.service.MudancaMonetariaService;
import br.com.ralronex.tributos.service.TributoService;
import br.com.ralronex.tributos.service.acrescimo.calculo.correcao.CalculoCorrecaoUtils;
import br.com.ralronex.tributos.service.acrescimo.calculo.multa.CalculoMultaComum;
import br.com.ralronex.tributos.service.acrescimo.calculo.multa.CalculoMultaEspecialService;
import br.com.ralronex.tributos.util.CalculoUtils;
import br.com.ralronex.tributos.util.CalculoValoresConstants;
import br.com.ralronex.tributos.util.MultiValueFilter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
@Service
@AllArgsConstructor
@FieldDefaults(level = PRIVATE, makeFinal = true)
public class CalculoAcrescimoService {

  /**
   * Passed to getValorFinal when a stored value is returned unchanged, so that value is only
   * clamped at zero and never rescaled.
   */
  private static final Boolean NAO_ARREDONDA = Boolean.FALSE;
  /**
   * Percentages are stored as whole numbers, so every rate product is divided by 100. Exact
   * division by 100 always terminates, so these divide calls need no rounding mode.
   */
  private static final BigDecimal DIVISOR_100 = BigDecimal.valueOf(100);
  /**
   * Payment types treated as single payment for discount eligibility. podeCalcularAcrescimos lists
   * the same two types inline and uses them to skip the additions entirely.
   */
  private static final Set<TipoFormaPagamento> COTA_UNICA =
      EnumSet.of(TipoFormaPagamento.COTA_UNICA, TipoFormaPagamento.TRES_PARCELAS);

  /**
   * Calculation forms whose correction is applied to the plain base each step; any other form also
   * gets the correction accumulated so far added to its base, which compounds it.
   */
  private final List<FormaCalculo> formasCalculos = Arrays.asList(FormaCalculo.VALOR_ATUAL,
      FormaCalculo.ACUMULADO);

  CalculoAcrescimoParamatroService calculoAcrescimoParamatroService;
  CalculoMultaEspecialService calculoMultaEspecialService;
  DiaUtilService diaUtilService;
  MudancaMonetariaService mudancaMonetariaService;
  FormaPagamentoService formaPagamentoService;
  FormaCorrecaoService formaCorrecaoService;
  TributoService tributoService;
  ContextService contextService;
  FeriadoService feriadoService;

  /**
   * Clamps any negative result to zero. Otherwise it rounds HALF_UP to the configured number of
   * decimal places only when the flag is exactly Boolean.TRUE; a null flag behaves like false and
   * the value is returned untouched.
   */
  private BigDecimal getValorFinal(BigDecimal valor,
      Boolean arredondaPorPartesNoCalculo) {

    if (valor.compareTo(BigDecimal.ZERO) < 0) {
      return BigDecimal.ZERO;
    } else {
      return Boolean.TRUE.equals(arredondaPorPartesNoCalculo) ? valor
          .setScale(CalculoValoresConstants.QUANTIDADE_CASAS_DECIMAIS.intValue(),
              RoundingMode.HALF_UP) : valor;
    }
  }

  /**
   * Enlarges the correction base with the fine and/or the interest, depending on the entity's
   * BaseCorrecaoMonetaria. Those calls receive the negated flag, so they use the plain principal
   * as their own base and the composition stops after one level instead of recursing back into
   * correction.
   */
  private BigDecimal calculaBaseCompostaCorrecao(AcrescimoDTO dados, BigDecimal valorParaCalculo,
      Boolean calculaBaseComposta, ParametroCalculoAcrescimoDTO parametros, List<Feriado> feriados) {
    if (parametros.getEntidadeCorrecao().getBaseCorrecaoMonetaria()
        .equals(BaseCorrecaoMonetaria.PRINCIPAL_MULTA) || parametros.getEntidadeCorrecao()
        .getBaseCorrecaoMonetaria().equals(BaseCorrecaoMonetaria.PRINCIPAL_JUROS_MULTA)) {
      valorParaCalculo = valorParaCalculo.add(
          calcularMulta(dados, !calculaBaseComposta, parametros, feriados));
    }
    if (parametros.getEntidadeCorrecao().getBaseCorrecaoMonetaria()
        .equals(BaseCorrecaoMonetaria.PRINCIPAL_JUROS) || parametros.getEntidadeCorrecao()
        .getBaseCorrecaoMonetaria().equals(BaseCorrecaoMonetaria.PRINCIPAL_JUROS_MULTA)) {
      valorParaCalculo = valorParaCalculo.add(
          calcularJuros(dados, !calculaBaseComposta, parametros, feriados));
    }
    return valorParaCalculo;
  }

  /**
   * Moves the index cursor forward by one period of the index: a day, a year, or a month. For
   * monthly accumulated indexes the next date comes from
   * CalculoCorrecaoUtils.getDataBaseIndiceMensal. The date stays put when the previous index
   * differs from the current one, when the index overlaps periods (sobreporPeriodo), or when the
   * period is none of the three cases. In calcularCorrecao the last index is assigned just before
   * this call, so there the date advances unless sobreporPeriodo is set.
   */
  private LocalDate atualizaDataBaseCalculo(IndiceComposto lastIndiceComposto,
      IndiceComposto indiceComposto,
      LocalDate dataBaseCalculo, LocalDate dataPagamento) {
    if (Objects.isNull(lastIndiceComposto) || (indiceComposto.equals(lastIndiceComposto)
        && !indiceComposto.getSobreporPeriodo())) {
      switch (indiceComposto.getIndiceCorrecao().getPeriodoCorrecao()) {
        case DIARIO:
          return dataBaseCalculo.plusDays(1L);
        case MENSAL:
          return TipoCorrecao.INDICE_MENSAL_ACUMULADO
              .equals(indiceComposto.getFormaCorrecao().getTipoCorrecao())
              ? CalculoCorrecaoUtils.getDataBaseIndiceMensal(dataBaseCalculo, dataPagamento, false)
              : dataBaseCalculo.plusMonths(1L);
        case ANUAL:
          return dataBaseCalculo.plusYears(1L);
      }
    }
    return dataBaseCalculo;
  }

  /**
   * Accumulates correction by walking index periods from the correction start date up to the
   * payment date given by novaDataPagamento. The start date depends on the correction type. At
   * each step it looks up the composite index valid on that date and adds the amount that its
   * calculation form returns. It relies on parametros.getTributo having been loaded when the item
   * carries a tributo code.
   */
  private BigDecimal calcularCorrecao(AcrescimoDTO dados, Boolean calculaBaseComposta,
      ParametroCalculoAcrescimoDTO parametros,
      List<Feriado> feriados) {
    // When the correction index does not apply to the debt's legal situation, or the loaded
    // tributo is flagged as not subject to correction, the correction already on the DTO is kept,
    // clamped at zero.
    if (!parametros.getEntidadeCorrecao().getEntidadeCorrecaoIndiceCorrecao()
        .incideNaSituacao(dados.getSituacaoLegal()) || (
        Objects.nonNull(dados.getTributo()) && !parametros.getTributo().getIncideCorrecao())) {
      return getValorFinal(dados.getValorCorrecao(), NAO_ARREDONDA);
    }

    // A debt not yet due on the reference date gets no new correction; its existing value is
    // returned.
    if (dados.getDataVencimento().isAfter(dados.getDataReferencia())) {
      return getValorFinal(dados.getValorCorrecao(), NAO_ARREDONDA);
    }

    BigDecimal valorParaCalculo = dados.getValorOriginal();

    if (calculaBaseComposta) {
      valorParaCalculo =
          calculaBaseCompostaCorrecao(dados, valorParaCalculo, calculaBaseComposta, parametros,
              feriados);
      // Keeps dados.valor at the principal snapshot. Multa and juros in this base are returned
      // separately, so they stay out of the principal.
      dados.setValor(dados.getValorOriginal());
    }

    // At top level the walk starts from the correction already on the DTO. In a nested call (flag
    // false) it starts from zero, so the caller adds only the freshly computed correction to its
    // base.
    BigDecimal valorRetorno = calculaBaseComposta ? dados.getValorCorrecao() : BigDecimal.ZERO;
    LocalDate dataBaseCalculo = getDataCorrecao(dados, parametros);
    LocalDate dataBaseCalculoInicial = dataBaseCalculo;
    LocalDate dataPagamento =
        CalculoCorrecaoUtils.novaDataPagamento(parametros.getFormaCorrecao(), dataBaseCalculo,
            dados.getDataReferencia());

    IndiceComposto lastIndiceComposto = null;

    while (dataBaseCalculo.isBefore(dataPagamento)) {
      IndiceComposto indiceComposto =
          CalculoCorrecaoUtils.getIndiceCompostoByData(parametros.getFormaCorrecao(),
              dataBaseCalculo);

      // Only on the first iteration, and only for indexes flagged to use the alternative monthly
      // date, the start is realigned to a monthly base date. If that lands exactly on the payment
      // date there is no period to correct and the loop ends.
      if (dataBaseCalculoInicial.equals(dataBaseCalculo) && indiceComposto
          .utilizaDataAlternativaIndiceMensal()) {
        dataBaseCalculo =
            CalculoCorrecaoUtils.getDataBaseIndiceMensal(dataBaseCalculo, dataPagamento,
                Boolean.TRUE);
        if (dataBaseCalculo.equals(dataPagamento)) {
          break;
        }
      }

      FormaCalculo formaCalculo = indiceComposto.getIndiceCorrecao().getFormaCalculo();
      ValorIndice valorIndiceCorrecao =
          CalculoCorrecaoUtils.getValorIndice(parametros.getFormaCorrecao(), lastIndiceComposto,
              indiceComposto, dataBaseCalculo);
      // Stored before the cursor update so that atualizaDataBaseCalculo and the next
      // getValorIndice call see this iteration's index as the previous one.
      lastIndiceComposto = indiceComposto;

      // For VALOR_ATUAL and ACUMULADO the base is the principal (plus any composite parts). Any
      // other form also adds the running correction total, so each step compounds on the earlier
      // ones.
      valorRetorno = valorRetorno.add(formaCalculo.getCalculoCorrecao()
          .calculoValorCorrecao(
              valorParaCalculo.add(!formasCalculos.contains(formaCalculo) ? valorRetorno : BigDecimal.ZERO),
              dataBaseCalculo, dataPagamento, indiceComposto, valorIndiceCorrecao,
              parametros.getCorrecoesMonetarias()));

      dataBaseCalculo =
          atualizaDataBaseCalculo(lastIndiceComposto, indiceComposto, dataBaseCalculo,
              dataPagamento);

      // For VARIACAO and VALOR_ATUAL one step covers the whole index period, so the cursor jumps
      // to the day after the index's final date. This overrides whatever atualizaDataBaseCalculo
      // returned.
      if (FormaCalculo.VARIACAO.equals(formaCalculo) || FormaCalculo.VALOR_ATUAL
          .equals(formaCalculo)) {
        dataBaseCalculo = indiceComposto.getDataFinal().plusDays(1L);
      }
    }

    // When the correction form adds correction into the principal, the rounded correction is
    // folded into dados.valor and zero is returned, so it is not also reported as a separate
    // correction amount.
    if (calculaBaseComposta && parametros.getFormaCorrecao().getAgregaAoValorDoPrincipal()) {
      dados.setValor(dados.getValor().add(getValorFinal(valorRetorno,
          parametros.getEntidadeCorrecao().getArredondaPorPartesNoCalculo())));
      return BigDecimal.ZERO;
    }

    return getValorFinal(valorRetorno,
        parametros.getEntidadeCorrecao().getArredondaPorPartesNoCalculo());
  }

  /**
   * Picks the date correction starts from: launch date, due date, or the monthly accumulated index
   * base date. Any other correction type stops the calculation with a validation error.
   */
  private LocalDate getDataCorrecao(AcrescimoDTO dados, ParametroCalculoAcrescimoDTO parametros) {
    switch (parametros.getFormaCorrecao().getTipoCorrecao()) {
      case DATA_LANCAMENTO:
        return dados.getDataLancamento();
      case DATA_VENCIMENTO:
        return dados.getDataVencimento();
      case INDICE_MENSAL_ACUMULADO:
        return dados.getDataBaseIndiceAcumulado();
      default:
        throw new EloValidationException(
            "Não foi possível identificar a data de correção a ser usado para o tipo "
                + parametros.getFormaCorrecao().getTipoCorrecao());
    }
  }

  /**
   * Builds the interest base from the principal plus correction and/or fine, according to
   * BaseJurosCorrecao. The nested calls use the negated flag, so they compute on the plain
   * principal only.
   */
  private BigDecimal calculaBaseCompostaJuros(AcrescimoDTO dados, BigDecimal valorParaCalculo,
      Boolean calculaBaseComposta, ParametroCalculoAcrescimoDTO parametros, List<Feriado> feriados) {
    if (parametros.getEntidadeCorrecao().getBaseJuros()
        .equals(BaseJurosCorrecao.PRINCIPAL_CORRECAO)
        || parametros.getEntidadeCorrecao().getBaseJuros()
        .equals(BaseJurosCorrecao.PRINCIPAL_CORRECAO_MULTA)) {
      valorParaCalculo = valorParaCalculo.add(
          calcularCorrecao(dados, !calculaBaseComposta, parametros, feriados));
    }
    if (parametros.getEntidadeCorrecao().getBaseJuros().equals(BaseJurosCorrecao.PRINCIPAL_MULTA)
        || parametros.getEntidadeCorrecao().getBaseJuros()
        .equals(BaseJurosCorrecao.PRINCIPAL_CORRECAO_MULTA)) {
      valorParaCalculo = valorParaCalculo.add(
          calcularMulta(dados, !calculaBaseComposta, parametros, feriados));
    }
    return valorParaCalculo;
  }

  /**
   * Interest is base times the monthly default-interest rate times an integer factor taken from
   * the configured month rule. The two asserts throw IllegalArgumentException before any
   * calculation when the entity lacks either setting.
   */
  private BigDecimal calcularJuros(AcrescimoDTO dados, Boolean calculaBaseComposta,
      ParametroCalculoAcrescimoDTO parametros,
      List<Feriado> feriados) {

    Assert.notNull(parametros.getEntidadeCorrecao().getMesJuros(),
        String.format("Entidade correção sem mês juros configurado %s",
            parametros.getEntidadeCorrecao()));

    Assert.notNull(parametros.getEntidadeCorrecao().getJuroMora(),
        String.format("Entidade correção sem juros mora configurado %s",
            parametros.getEntidadeCorrecao()));

    /*
     * Se a data de pagamento for menor ou igual à data do vencimento, então os juros serão apenas
     *  os do cadastro original
     * */
    if (!dados.getDataReferencia().isAfter(dados.getDataVencimento())) {
      return getValorFinal(dados.getValorJuros(), NAO_ARREDONDA);
    }

    // The interest index not applying to the legal situation, or the tributo not incurring
    // interest, keeps the stored interest.
    if (!parametros.getEntidadeCorrecao().getEntidadeCorrecaoIndiceJuros()
        .incideNaSituacao(dados.getSituacaoLegal())
        || (Objects.nonNull(dados.getTributo()) && !parametros.getTributo().getIncideJuros())) {
      return getValorFinal(dados.getValorJuros(), NAO_ARREDONDA);
    }

    BigDecimal valorParaCalculo = dados.getValorOriginal();

    if (calculaBaseComposta) {
      valorParaCalculo =
          calculaBaseCompostaJuros(dados, valorParaCalculo, calculaBaseComposta, parametros,
              feriados);
    }

    // longValue drops any fractional part of the factor returned by calculaAliquota, so a partial
    // month never counts.
    BigDecimal aliquotaVariavel =
        new BigDecimal(
            parametros.getEntidadeCorrecao().getMesJuros().getCalculoJuros()
                .calculaAliquota(dados.getDataVencimento(), dados.getDataReferencia())
                .longValue());

    // Base de cálculo X juros mora X Números de meses de atraso / 100
    BigDecimal valorRetorno = valorParaCalculo
        .multiply(parametros.getEntidadeCorrecao().getJuroMora())
        .multiply(aliquotaVariavel)
        .divide(DIVISOR_100);

    // Example: base 1000.00, juroMora 1 and a factor of 3 give 1000.00 × 1 × 3 / 100 = 30.00,
    // which is clamped and optionally rounded.
    return getValorFinal(valorRetorno,
        parametros.getEntidadeCorrecao().getArredondaPorPartesNoCalculo());
  }

  /**
   * Builds the fine base from the principal plus correction and/or interest, according to
   * BaseMultaCorrecao. The nested calls use the negated flag, so they compute on the plain
   * principal only.
   */
  private BigDecimal calculaBaseCompostaMulta(AcrescimoDTO dados, BigDecimal valorParaCalculo,
      Boolean calculaBaseComposta, ParametroCalculoAcrescimoDTO parametros, List<Feriado> feriados) {
    if (parametros.getEntidadeCorrecao().getBaseMulta()
        .equals(BaseMultaCorrecao.PRINCIPAL_CORRECAO)
        || parametros.getEntidadeCorrecao().getBaseMulta()
        .equals(BaseMultaCorrecao.PRINCIPAL_CORRECAO_JUROS)) {
      valorParaCalculo = valorParaCalculo.add(
          calcularCorrecao(dados, !calculaBaseComposta, parametros, feriados));
    }
    if (parametros.getEntidadeCorrecao().getBaseMulta().equals(BaseMultaCorrecao.PRINCIPAL_JUROS)
        || parametros.getEntidadeCorrecao().getBaseMulta()
        .equals(BaseMultaCorrecao.PRINCIPAL_CORRECAO_JUROS)) {
      valorParaCalculo = valorParaCalculo.add(
          calcularJuros(dados, !calculaBaseComposta, parametros, feriados));
    }
    return valorParaCalculo;
  }

  /**
   * The fine is a percentage of the base. That percentage is the common fine rate for the days
   * late, plus the special fine rate unless the entity says the common fine replaces it
   * (sobreporMulta).
   */
  private BigDecimal calcularMulta(AcrescimoDTO dados, Boolean calculaBaseComposta,
      ParametroCalculoAcrescimoDTO parametros,
      List<Feriado> feriados) {
    if (!parametros.getEntidadeCorrecao().getEntidadeCorrecaoIndiceMulta()
        .incideNaSituacao(dados.getSituacaoLegal()) || (
        Objects.nonNull(dados.getTributo()) && !parametros.getTributo().getIncideMulta())) {
      return getValorFinal(dados.getValorMulta(), NAO_ARREDONDA);
    }

    BigDecimal valorParaCalculo = dados.getValorOriginal();

    if (calculaBaseComposta) {
      valorParaCalculo =
          calculaBaseCompostaMulta(dados, valorParaCalculo, calculaBaseComposta, parametros,
              feriados);
    }

    // Days late are counted by DiaUtilService using the entity's multaDias setting and the holiday
    // list. Zero or fewer keeps the stored fine, for example when payment falls on the due date.
    Long diasAtraso = diaUtilService.countDiasAtraso(dados.getDataVencimento(),
        dados.getDataReferencia(), parametros.getEntidadeCorrecao().getMultaDias(), feriados);

    if (diasAtraso <= 0) {
      return getValorFinal(dados.getValorMulta(), NAO_ARREDONDA);
    }

    // The common rate depends on the days late, on whether the debt is in active debt or in court,
    // and on whether it is installment-based.
    final BigDecimal percentualMultaComum = CalculoMultaComum.calculaValorMulta(
        parametros.getEntidadeCorrecao().getCorrecaoMulta(),
        diasAtraso, dados.getSituacaoLegal().isDividaAtivaOrJuizo(), dados.getParcelado());

    BigDecimal percentualMulta = percentualMultaComum;

    if (!parametros.getEntidadeCorrecao().getSobreporMulta()) {
      final BigDecimal percentualMultaEspecial = calculoMultaEspecialService
          .calculaValorMultaEspecial(parametros.getEntidadeCorrecao().getCorrecaoMultaEspecial(),
              dados.getDataVencimento(), dados.getDataReferencia(),
              parametros.getEntidadeCorrecao().getMultaDias(), feriados);
      percentualMulta = percentualMultaComum.add(percentualMultaEspecial);
    }

    // Example: base 1000.00 with common 2 and special 0.33 gives 1000.00 × 2.33 / 100 = 23.30.
    BigDecimal valorRetorno = valorParaCalculo.multiply(percentualMulta)
        .divide(DIVISOR_100);

    return getValorFinal(valorRetorno,
        parametros.getEntidadeCorrecao().getArredondaPorPartesNoCalculo());
  }

  /**
   * Rejects the request with HTTP 400 when entity or fiscal year is null; otherwise it delegates
   * the lookup, which may be narrowed by the optional debt.
   */
  public EntidadeCorrecaoDTO getEntidadeCorrecao(Long entidade, Long exercicio,
      Optional<Long> divida) {
    if (Objects.isNull(entidade) || Objects.isNull(exercicio)) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
          "Não foi possível realizar o cálculo pois não foram informados os dados da entidade e "
              + "do exercício.");
    }
    return calculoAcrescimoParamatroService.getEntidadeCorrecao(entidade, exercicio, divida);
  }

  public List<EntidadeCorrecaoDTO> getAllEntidadesCorrecoes(Long entidade) {
    return calculoAcrescimoParamatroService.getAllEntidadesCorrecoes(entidade);
  }

  /**
   * Additions apply when either of two conditions holds, and the payment type is not single or
   * three-installment. The first condition is due-date correction with the reference date after
   * the due date. The second is launch-date or monthly accumulated correction, which apply
   * regardless of dates.
   */
  private Boolean podeCalcularAcrescimos(AcrescimoDTO dados,
      ParametroCalculoAcrescimoDTO parametros) {
    return ((parametros.getFormaCorrecao().getTipoCorrecao().equals(TipoCorrecao.DATA_VENCIMENTO)
        && dados.getDataReferencia().isAfter(dados.getDataVencimento())) || Arrays
        .asList(TipoCorrecao.DATA_LANCAMENTO, TipoCorrecao.INDICE_MENSAL_ACUMULADO).contains(
            parametros.getFormaCorrecao().getTipoCorrecao())) && !Arrays.asList(
        TipoFormaPagamento.COTA_UNICA, TipoFormaPagamento.TRES_PARCELAS).contains(
        parametros.getFormaPagamento().getTipoFormaPagamento());
  }

  /**
   * When the due date falls on a non-business day and the reference date lies between that due
   * date and the next business day inclusive, the due date is moved to that business day. The
   * original is saved first. Example: due on a Saturday, paid on the following Monday, means the
   * debt is treated as due Monday, so no days are late. calculaAcrescimos restores the original
   * afterwards.
   */
  private void verificaDataVencimento(AcrescimoDTO dados, List<Feriado> feriados) {
    if (!diaUtilService.diaUtil(dados.getDataVencimento(), feriados)) {
      final LocalDate proximoDiaUtil =
          diaUtilService.diaUtilProximo(dados.getDataVencimento(), feriados);
      if (Objects.nonNull(proximoDiaUtil)
          && !dados.getDataVencimento().isAfter(dados.getDataReferencia())
          && !dados.getDataReferencia().isAfter(proximoDiaUtil)) {
        dados.setDataVencimentoOriginal(dados.getDataVencimento());
        dados.setDataVencimento(proximoDiaUtil);
      }
    }
  }

  /**
   * When the boleto's due date is not a business day and the reference date is exactly the next
   * business day, the reference date is pulled back to the boleto due date, so paying on that
   * business day counts as paying on time.
   */
  private void verificaDataPagamento(AcrescimoDTO dados, List<Feriado> feriados) {
    if (Objects.nonNull(dados.getDataVencimentoBoleto()) && !diaUtilService
        .diaUtil(dados.getDataVencimentoBoleto(), feriados)) {
      final LocalDate proximoDiaUtil =
          diaUtilService.diaUtilProximo(dados.getDataVencimentoBoleto(), feriados);
      if (Objects.nonNull(proximoDiaUtil) && proximoDiaUtil.isEqual(dados.getDataReferencia())) {
        dados.setDataReferencia(dados.getDataVencimentoBoleto());
      }
    }
  }

  /**
   * Finds the tributo-specific discount rule of the debt's payment form by comparing tributo codes
   * case-insensitively. It returns null when there is no payment-form record or no match.
   */
  private DividaFormaPagamentoTributo getDividaFormaPagamentoTributo(AcrescimoDTO dados,
      ParametroCalculoAcrescimoDTO parametros) {
    if (Objects.nonNull(parametros.getDividaFormaPagamento())) {
      return parametros.getDividaFormaPagamento().getFormasPagamentoTributo()
          .stream()
          .filter(tributo -> tributo.getId().getTributo().compareToIgnoreCase(dados.getTributo())
              == 0)
          .findFirst().orElse(null);
    }
    return null;
  }

  /**
   * Because && binds tighter than ||, this reads: (single payment and the payment form's due date
   * not before the reference date) or (not single payment and the next business day after the
   * debt's due date not before the reference date). False when no payment-form record was loaded.
   */
  private Boolean possuiDesconto(AcrescimoDTO dados, ParametroCalculoAcrescimoDTO parametros,
      LocalDate proximoDiaUtil) {
    return Objects.nonNull(parametros.getDividaFormaPagamento()) && (
        parametros.getDividaFormaPagamento().getVencimento()
            .compareTo(dados.getDataReferencia()) >= 0 && COTA_UNICA
            .contains(parametros.getFormaPagamento().getTipoFormaPagamento())
            || !COTA_UNICA.contains(parametros.getFormaPagamento().getTipoFormaPagamento())
            && proximoDiaUtil.compareTo(dados.getDataReferencia()) >= 0);
  }

  /**
   * The debt's due date is moved forward to a business day only for comparing dates; the DTO keeps
   * its own due date.
   */
  private void calculaValorDesconto(AcrescimoDTO dados, ParametroCalculoAcrescimoDTO parametros,
      List<Feriado> feriados) {
    LocalDate proximoDiaUtil =
        diaUtilService.diaUtil(dados.getDataVencimento(), feriados) ? dados.getDataVencimento()
            : diaUtilService.diaUtilProximo(dados.getDataVencimento(), feriados);

    // The installment-plan discount applies only to principal, when payment is on time or the
    // payment type is single payment. It replaces any principal discount already on the DTO rather
    // than adding to it.
    if (dados.getDescontoParcelamento().compareTo(BigDecimal.ZERO) > 0 && (
        !dados.getDataReferencia().isAfter(proximoDiaUtil) || COTA_UNICA
            .contains(parametros.getFormaPagamento().getTipoFormaPagamento()))) {
      dados.setValorDescontoPrincipal(CalculoUtils.arredonda(
          dados.getValor().multiply(dados.getDescontoParcelamento()).divide(DIVISOR_100)));
    }

    // Tributo-specific discounts need a matching rule that has discounts and a payment form with a
    // positive id. The principal discount also obeys possuiDesconto. The interest, fine and
    // correction discounts apply whenever their rates are positive and are added onto the existing
    // discount amounts.
    final DividaFormaPagamentoTributo dividaFormaPagamentoTributo =
        getDividaFormaPagamentoTributo(dados, parametros);

    if (Objects.nonNull(dividaFormaPagamentoTributo) && dividaFormaPagamentoTributo
        .possuiDesconto() && parametros.getFormaPagamento().getId().compareTo(0L) > 0) {
      if (possuiDesconto(dados, parametros, proximoDiaUtil)) {
        // Each discount is rounded on its own with CalculoUtils.arredonda before accumulating.
        // Example: principal 250.00 at 10 gives 25.00 added.
        dados.setValorDescontoPrincipal(dados.getValorDescontoPrincipal().add(CalculoUtils
            .arredonda(dados.getValor()
                .multiply(dividaFormaPagamentoTributo.getDesconto()).divide(DIVISOR_100))));
      }

      if (dividaFormaPagamentoTributo.getDescontoJuros().compareTo(BigDecimal.ZERO) > 0) {
        dados.setValorDescontoJuros(dados.getValorDescontoJuros().add(CalculoUtils
            .arredonda(
                dados.getValorJuros()
                    .multiply(dividaFormaPagamentoTributo.getDescontoJuros())
                    .divide(DIVISOR_100))));
      }

      if (dividaFormaPagamentoTributo.getDescontoMulta().compareTo(BigDecimal.ZERO) > 0) {
        dados.setValorDescontoMulta(dados.getValorDescontoMulta().add(CalculoUtils
            .arredonda(
                dados.getValorMulta()
                    .multiply(dividaFormaPagamentoTributo.getDescontoMulta())
                    .divide(DIVISOR_100))));
      }

      if (dividaFormaPagamentoTributo.getDescontoCorrecao().compareTo(BigDecimal.ZERO) > 0) {
        dados.setValorDescontoCorrecao(dados.getValorDescontoCorrecao().add(CalculoUtils
            .arredonda(
                dados.getValorCorrecao()
                    .multiply(dividaFormaPagamentoTributo.getDescontoCorrecao())
                    .divide(DIVISOR_100))));
      }
    }
  }

  /**
   * Processes one debt in place and returns the same object. Currency conversion and monetary
   * changes always run, even when the later additions are skipped.
   */
  @Transactional(readOnly = true)
  public AcrescimoDTO calculaAcrescimos(AcrescimoDTO dados,
      List<EntidadeCorrecaoDTO> entidadeCorrecaoDTOS, List<FormaCorrecao> formaCorrecoes,
      List<FormaPagamento> formaPagamentos,
      List<MudancaMonetaria> mudancasMonetarias, List<Feriado> feriados,
      Map<String, Tributo> cacheTributos,
      Map<String, DividaFormaPagamentoDTO> cacheDivida) {
    final ParametroCalculoAcrescimoDTO parametros =
        getParamsCalculoCorrecao(dados, entidadeCorrecaoDTOS, formaCorrecoes, formaPagamentos,
            mudancasMonetarias);

    if (parametros.getFormaCorrecao().getConverteMoeda()) {
      dados.setValor(
          CalculoCorrecaoUtils.converteMoeda(dados.getValor(), dados.getDataLancamento(),
              dados.getDataVencimento(), parametros.getFormaCorrecao()));
      log.trace("Converteu moeda");
    }

    if (Objects.nonNull(parametros.getCorrecoesMonetarias())) {
      // Monetary changes are applied one after another in list order, each taking the value
      // produced by the previous one.
      parametros.getCorrecoesMonetarias().forEach(mudancaMonetaria -> {
        final BigDecimal valorAnterior = dados.getValor();
        final BigDecimal valorCorrigido = CalculoCorrecaoUtils
            .aplicaCorrecaoMonetaria(mudancaMonetaria, valorAnterior, dados.getDataVencimento(),
                dados.getDataReferencia());
        dados.setValor(valorCorrigido);
        log.trace("Calculou Correcao monetaria {}. Valor anterior: {}, valorCorrigido: {}",
            mudancaMonetaria.getId(),
            valorAnterior, valorCorrigido);
      });
    }

    // Snapshots the adjusted principal and the due date. The correction, fine and interest bases
    // read valorOriginal, and the due date may be shifted temporarily below.
    dados.setValorOriginal(dados.getValor());
    dados.setDataVencimentoOriginal(dados.getDataVencimento());

    if (podeCalcularAcrescimos(dados, parametros)) {
      // The tributo must be loaded before the calculations, because they read
      // parametros.getTributo whenever the item has a tributo code.
      carregaTributoNosParametros(parametros, dados, cacheTributos);

      verificaDataVencimento(dados, feriados);
      log.trace("Verificou Data de vencimento ");
      verificaDataPagamento(dados, feriados);
      log.trace("Verificou Data de pagamento ");

      // Correction runs first and may already add itself into dados.valor. Fine and interest
      // follow, each rounded; their composite bases recompute the other parts through nested calls
      // rather than reading these stored results.
      dados.setValorCorrecao(
          CalculoUtils.arredonda(calcularCorrecao(dados, Boolean.TRUE, parametros, feriados)));
      log.trace("Calculou Correção");

      dados.setValorMulta(
          CalculoUtils.arredonda(calcularMulta(dados, Boolean.TRUE, parametros, feriados)));
      log.trace("Calculou Multa");

      dados.setValorJuros(
          CalculoUtils.arredonda(calcularJuros(dados, Boolean.TRUE, parametros, feriados)));
      log.trace("Calculou Juros");

      // When the correction form adds correction into interest, a positive correction moves into
      // the interest amount and the correction is zeroed.
      if (parametros.getFormaCorrecao().getAgregaAoJuros()
          && dados.getValorCorrecao().compareTo(BigDecimal.ZERO) > 0) {
        dados.setValorJuros(dados.getValorJuros().add(dados.getValorCorrecao()));
        dados.setValorCorrecao(BigDecimal.ZERO);
        log.trace("Ativou a condição de agregar a correção ao valor dos juros");
      }

      dados.setValor(CalculoUtils.arredonda(dados.getValor()));
      log.trace("Arredondou valor");

      // Undoes any business-day shift from verificaDataVencimento, so callers see the original due
      // date.
      dados.setDataVencimento(dados.getDataVencimentoOriginal());
    }

    // Discounts are computed whether or not additions were applied, using the rounded principal
    // and the amounts set above.
    if (dados.getCalculaValorDesconto()) {
      carregaDividaFormaPagamentoNosParametros(parametros, dados, cacheDivida);
      calculaValorDesconto(dados, parametros, feriados);
      log.trace("Calculou desconto");
    }

    return dados;
  }

  /**
   * Loads the reference lists once for the current principal entity and shares them, together with
   * fresh caches, across every item. The DTOs are updated in place and the same list is returned.
   */
  @Transactional
  public List<AcrescimoDTO> calculaAcrescimos(List<AcrescimoDTO> dados) {
    final List<EntidadeCorrecaoDTO> entidadesCorrecoes =
        getEntidadesCorrecoes(contextService.getEntidadePrincipalInfo().getId());
    final List<FormaCorrecao> formasCorrecoes = getFormasCorrecoes();
    final List<FormaPagamento> formasPagamentos = getFormasPagamento();
    final List<MudancaMonetaria> mudancasMonetarias = getMudancasMonetarias();
    final List<Feriado> feriados = getFeriados();
    final Map<String, Tributo> cacheTributos = new HashMap<>();
    final Map<String, DividaFormaPagamentoDTO> cacheDivida = new HashMap<>();
    for (AcrescimoDTO dto : dados) {
      calculaAcrescimos(dto, entidadesCorrecoes, formasCorrecoes, formasPagamentos,
          mudancasMonetarias, feriados, cacheTributos, cacheDivida);
    }
    return dados;
  }

  /**
   * Uses the given lists or loads them when the Optional is empty. Each call gets new empty
   * caches, so lookups are not reused between calls.
   */
  @Transactional
  public AcrescimoDTO calculaAcrescimos(AcrescimoDTO dto,
      Optional<ListasNecessariasCalculaAcrescimoDTO> lncaDTO) {
    final ListasNecessariasCalculaAcrescimoDTO listasNecessariasCalculaAcrescimoDTO =
        lncaDTO.orElseGet(this::createNecessariasCalculaAcrescimo);
    return calculaAcrescimos(dto,
        listasNecessariasCalculaAcrescimoDTO.getEntidadesCorrecoes(),
        listasNecessariasCalculaAcrescimoDTO.getFormasCorrecoes(),
        listasNecessariasCalculaAcrescimoDTO.getFormasPagamentos(),
        listasNecessariasCalculaAcrescimoDTO.getMudancasMonetarias(),
        listasNecessariasCalculaAcrescimoDTO.getFeriados(),
        new HashMap<>(),
        new HashMap<>());
  }

  /**
   * Uses the context's current date as the reference date for every item.
   */
  public <T extends CalculaAcrescimoBaseDTO> List<T> calculaAcrescimos(List<T> params,
      Long formaPagamento) {
    return calculaAcrescimos(params, formaPagamento, contextService.getDataAtual());
  }

  @Transactional(readOnly = true)
  public <T extends CalculaAcrescimoBaseDTO> List<T> calculaAcrescimos(List<T> params,
      Long formaPagamento,
      LocalDate dataReferencia) {

    final List<EntidadeCorrecaoDTO> entidadesCorrecoes =
        getEntidadesCorrecoes(contextService.getEntidadePrincipalInfo().getId());
    log.trace("carregou entidade correção");
    final List<FormaCorrecao> formasCorrecoes = getFormasCorrecoes();
    log.trace("carregou forma correção");
    final List<FormaPagamento> formasPagamentos = getFormasPagamento();
    log.trace("carregou forma pagamento");
    final List<MudancaMonetaria> mudancasMonetarias = getMudancasMonetarias();
    log.trace("carregou mudança monetaria");
    final List<Feriado> feriados = getFeriados();
    log.trace("carregou feriados");
    ListasNecessariasCalculaAcrescimoDTO dtos = new ListasNecessariasCalculaAcrescimoDTO(
        entidadesCorrecoes,
        formasCorrecoes,
        formasPagamentos,
        mudancasMonetarias,
        feriados
    );

    return calculaAcrescimos(params, formaPagamento, dataReferencia, dtos);
  }

  /**
   * Items whose installment status is not open are returned untouched. For each open item the
   * calculation runs on a DTO built from it, and the resulting principal, additions and discounts
   * are copied back onto the same item. The collected list holds the original objects. The tributo
   * and payment-form caches come from the lists DTO, so they persist for as long as that DTO is
   * reused.
   */
  @Transactional(readOnly = true)
  public <T extends CalculaAcrescimoBaseDTO> List<T> calculaAcrescimos(List<T> params,
      Long formaPagamento,
      LocalDate dataReferencia, ListasNecessariasCalculaAcrescimoDTO dto) {

    final ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos =
        Optional.ofNullable(dto).orElseGet(this::createNecessariasCalculaAcrescimo);
    // Progress counter for trace logs only; it advances only when an open item finishes.
    AtomicLong i = new AtomicLong(0L);
    int total = params.size();
    return params.stream()
        .map(debito -> {
          log.trace("iniciou item numero {}/{}", i.get(), total);

          final TipoSituacaoParcela tipoSituacaoParcela =
              TipoSituacaoParcela.fromValue(debito.getTipoSituacaoParcela());

          if (!tipoSituacaoParcela.isAberto()) {
            return debito;
          }
          final AcrescimoDTO valorAcrescimo = calculaAcrescimos(
              AcrescimoDTO.of(debito, formaPagamento, dataReferencia),
              parametrosAcrescimos.getEntidadesCorrecoes(),
              parametrosAcrescimos.getFormasCorrecoes(),
              parametrosAcrescimos.getFormasPagamentos(),
              parametrosAcrescimos.getMudancasMonetarias(),
              parametrosAcrescimos.getFeriados(),
              parametrosAcrescimos.getCacheTributos(),
              parametrosAcrescimos.getCacheDivida());
          debito.setValorPrincipal(valorAcrescimo.getValor());
          debito.setValorJuros(valorAcrescimo.getValorJuros());
          debito.setValorMulta(valorAcrescimo.getValorMulta());
          debito.setValorCorrecao(valorAcrescimo.getValorCorrecao());
          debito.setValorDescontoPrincipal(valorAcrescimo.getValorDescontoPrincipal());
          debito.setValorDescontoJuros(valorAcrescimo.getValorDescontoJuros());
          debito.setValorDescontoMulta(valorAcrescimo.getValorDescontoMulta());
          debito.setValorDescontoCorrecao(valorAcrescimo.getValorDescontoCorrecao());
          log.trace("finalizou item {}/{}", i.getAndIncrement(), total);
          return debito;

        })
        .collect(Collectors.toList());
  }

  /**
   * Resolves the correction entity first, because its correction form is the fallback when the
   * debt's own correction-form id matches no entry. The payment form is null when its id matches
   * nothing.
   */
  private ParametroCalculoAcrescimoDTO getParamsCalculoCorrecao(AcrescimoDTO dados,
      List<EntidadeCorrecaoDTO> entidadeCorrecaoDTOS, List<FormaCorrecao> formaCorrecoes,
      List<FormaPagamento> formaPagamentos, List<MudancaMonetaria> mudancasMonetarias) {
    final ParametroCalculoAcrescimoDTO parametros = new ParametroCalculoAcrescimoDTO();

    parametros.setEntidadeCorrecao(
        filterEntidadeCorrecao(dados.getExercicio(), dados.getEntidade(), dados.getDivida()
            .getDivida(), entidadeCorrecaoDTOS));

    parametros.setFormaCorrecao(
        formaCorrecoes.stream()
            .filter(formaCorrecao -> formaCorrecao.getId().equals(dados.getFormaCorrecao()))
            .findFirst()
            .orElse(
                Optional.ofNullable(parametros.getEntidadeCorrecao())
                    .map(EntidadeCorrecaoDTO::getFormaCorrecao)
                    .orElse(null)));
    log.trace("Carregou forma correção.");
    parametros.setFormaPagamento(
        formaPagamentos.stream()
            .filter(formaPagamento -> formaPagamento.getId().equals(dados.getFormaPagamento()))
            .findFirst()
            .orElse(null));
    log.trace("Carregou forma pagamento.");
    parametros.setCorrecoesMonetarias(mudancasMonetarias);
    log.trace("Carregou correções monetarias.");
    return parametros;
  }

  /**
   * Prefers the one entity configured for this fiscal year, entity and debt. More than one such
   * entity is treated as a configuration error and raises HTTP 500. With none, it falls back to
   * the first entity flagged as principal for the same year and entity, or raises HTTP 404.
   */
  private EntidadeCorrecaoDTO filterEntidadeCorrecao(Long exercicio, Long entidade, Long divida,
      List<EntidadeCorrecaoDTO> entidadeCorrecaoDTOS) {
    final List<EntidadeCorrecaoDTO> entidadeCorrecaoByEntidadeExercicioDivida =
        entidadeCorrecaoDTOS.stream()
            .filter(dto -> dto.getExercicio().equals(exercicio) && dto.getEntidade().equals(
                entidade) && dto.getEntidadeCorrecaoDivida().stream()
                .anyMatch(d -> d.getId().getDivida().equals(divida)))
            .collect(Collectors.toList());

    if (entidadeCorrecaoByEntidadeExercicioDivida.size() > 1) {
      throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, String.format(
          "Existe mais de uma entidade correção configurada para mesma guia. Entidade %d e "
              + "Exercício %d e Divida %d ", entidade, exercicio, divida));
    }

    if (entidadeCorrecaoByEntidadeExercicioDivida.size() == 1) {
      log.trace("Carregou entidade correção por exercicio, entidade e divida.");
      return entidadeCorrecaoByEntidadeExercicioDivida.stream().findFirst().orElse(null);
    }

    log.trace("Carregou entidade correção por exercicio, entidade e principal.");

    return entidadeCorrecaoDTOS.stream()
        .filter(
            dto -> dto.getExercicio().equals(exercicio) && dto.getEntidade().equals(entidade)
                && dto
                .getPrincipal())
        .findFirst().orElseThrow(() -> mountEntidadeCorrecaoErrorMessage(entidade, exercicio,
            divida));
  }

  /**
   * Builds the 404 for a missing principal correction entity, adding a sentence about the debt
   * only when a debt id was given.
   */
  private ResponseStatusException mountEntidadeCorrecaoErrorMessage(Long idEntidade,
      Long exercicio, Long divida) {
    String mensagemErro = String.format(
        "Não foi encontrado entidade de correção principal para o exercicio %d e entidade %d. ",
        exercicio,
        idEntidade);

    if (Objects.nonNull(divida)) {
      mensagemErro = mensagemErro
          .concat(
              String.format("Também não foi encontrado entidade de correção para a divida %d. ",
                  divida));
    }
    return new ResponseStatusException(HttpStatus.NOT_FOUND, mensagemErro);
  }

  /**
   * Caches tributos per entity, year and tributo code. HashMap.computeIfAbsent stores nothing when
   * the loader returns null, so a missing tributo is looked up again for each item.
   */
  private void carregaTributoNosParametros(ParametroCalculoAcrescimoDTO parametros, AcrescimoDTO dados,
      Map<String, Tributo> cacheTributo) {
    String key = String.format("%d-%d-%s", dados.getEntidade(), dados.getExercicio(), dados
        .getTributo());
    final Tributo tributo = cacheTributo.computeIfAbsent(key, k -> loadTributo(dados));
    parametros.setTributo(tributo);
    log.trace("Carregou tributo.");
  }

  /**
   * Always replaces the payment-form record on the parameters, so each item gets its own, taken
   * from the cache when possible.
   */
  private void carregaDividaFormaPagamentoNosParametros(ParametroCalculoAcrescimoDTO parametros,
      AcrescimoDTO dados,
      Map<String, DividaFormaPagamentoDTO> cacheDivida) {
    parametros.setDividaFormaPagamento(loadDividaFormaPagamento(dados, cacheDivida));
    log.trace("Carregou divida forma pagamento.");
  }

  public List<EntidadeCorrecaoDTO> getEntidadesCorrecoes() {
    return getEntidadesCorrecoes(contextService.getEntidadePrincipalInfo().getId());
  }

  /**
   * Translates the fiscal-year filter text into an RSQL expression on id.exercicio, scoped to the
   * context's principal entity.
   */
  public List<EntidadeCorrecaoDTO> getEntidadeCorrecaoByMultiValueFilterExercicio(
      final String filterExercicio) {
    return calculoAcrescimoParamatroService.getEntidadesCorrecaoByIdAndExercicioFilter(
        contextService.getEntidadePrincipalInfo().getId(),
        MultiValueFilter.generateFiltersRsql(filterExercicio, "id.exercicio"));
  }

  private List<EntidadeCorrecaoDTO> getEntidadesCorrecoes(Long idEntidade) {
    return getAllEntidadesCorrecoes(idEntidade);
  }

  /**
   * Loads all five reference lists for the context's principal entity in one transaction. It is
   * the fallback used when callers do not supply the lists.
   */
  @Transactional
  public ListasNecessariasCalculaAcrescimoDTO createNecessariasCalculaAcrescimo() {
    return new ListasNecessariasCalculaAcrescimoDTO(
        getEntidadesCorrecoes(),
        getFormasCorrecoes(),
        getFormasPagamento(),
        getMudancasMonetarias(),
        getFeriados()
    );
  }

  public List<FormaPagamento> getFormasPagamento() {
    return formaPagamentoService.findAll();
  }

  /**
   * Caches the payment-form record per entity, year, debt and payment form. A null result is not
   * stored, so it is fetched again on the next item with the same key.
   */
  private DividaFormaPagamentoDTO loadDividaFormaPagamento(AcrescimoDTO dados,
      Map<String, DividaFormaPagamentoDTO> cacheDivida) {
    String key = String.format("%d-%d-%d-%d", dados.getEntidade(), dados.getExercicio(), dados
        .getDivida().getDivida(), dados.getFormaPagamento());
    final DividaFormaPagamentoDTO divida = cacheDivida.computeIfAbsent(
        key,
        k -> calculoAcrescimoParamatroService
            .getDividaFormaPagamento(dados.getEntidade(), dados.getExercicio(), dados.getDivida()
                .getDivida(), dados.getFormaPagamento())
    );
    return divida;
  }

  public List<FormaCorrecao> getFormasCorrecoes() {
    return formaCorrecaoService.findByRsql(Optional.empty());
  }

  private Tributo loadTributo(AcrescimoDTO dados) {
    return tributoService
        .findByEntidadeAndExercicioAndTributo(dados.getEntidade(), dados.getExercicio(),
            dados.getTributo());
  }

  public List<MudancaMonetaria> getMudancasMonetarias() {
    return mudancaMonetariaService.findByRsql(Optional.empty());
  }

  public List<Feriado> getFeriados() {
    return feriadoService.findAllFeriados();
  }

}

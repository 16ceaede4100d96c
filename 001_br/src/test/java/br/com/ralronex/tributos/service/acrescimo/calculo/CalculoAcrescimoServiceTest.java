/*
 * Unit tests for CalculoAcrescimoService.calculaAcrescimos on a parcel of 1000.00, run without
 * Spring. setUp builds the service by hand and gives it the business-day service, created by
 * reflection with a null repository, and the special-penalty calculator; every other collaborator
 * is null. Each test adjusts shared fixtures: correction rules, correction form, payment form,
 * tribute, currency changes and holidays. It then builds an AcrescimoDTO with novo and passes it
 * to calcula, which wraps the fixtures into the argument lists and a tribute cache. faixa and
 * indice append penalty brackets and index values to those fixtures before the calculation runs.
 */
package br.com.ralronex.tributos.service.acrescimo.calculo;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.domain.BaseCorrecaoMonetaria;
import br.com.ralronex.tributos.domain.BaseJurosCorrecao;
import br.com.ralronex.tributos.domain.BaseMultaCorrecao;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoIndiceCorrecao;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoIndiceJuros;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoIndiceMulta;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoMulta;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoMultaEspecial;
import br.com.ralronex.tributos.domain.Feriado;
import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.MudancaMonetaria;
import br.com.ralronex.tributos.domain.MultaDiasCorrecao;
import br.com.ralronex.tributos.domain.TipoFormaPagamento;
import br.com.ralronex.tributos.domain.Tributo;
import br.com.ralronex.tributos.domain.acrescimo.FormaCalculo;
import br.com.ralronex.tributos.domain.acrescimo.IndiceComposto;
import br.com.ralronex.tributos.domain.acrescimo.IndiceCorrecao;
import br.com.ralronex.tributos.domain.acrescimo.PeriodoCorrecao;
import br.com.ralronex.tributos.domain.acrescimo.TipoCorrecao;
import br.com.ralronex.tributos.domain.acrescimo.TipoJuros;
import br.com.ralronex.tributos.domain.acrescimo.ValorIndice;
import br.com.ralronex.tributos.dto.DividaDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.dto.acrescimo.EntidadeCorrecaoDTO;
import br.com.ralronex.tributos.repository.FeriadoRepository;
import br.com.ralronex.tributos.service.DiaUtilService;
import br.com.ralronex.tributos.service.acrescimo.calculo.multa.CalculoMultaEspecialService;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Juros, multa e correção de uma parcela de 1000,00 calculados pelo serviço com as listas de
 * parâmetros que o programa carrega do banco (entidade de correção, forma de correção, forma de
 * pagamento, mudanças monetárias, feriados). Valores esperados calculados à mão pelas regras.
 */
class CalculoAcrescimoServiceTest {

  private static final Long ENTIDADE = 1L;
  private static final Long EXERCICIO = 2024L;
  /**
   * Launch date used when correction counts from launch; in December 2023, so the December index
   * value applies.
   */
  private static final LocalDate LANCAMENTO = LocalDate.of(2023, 12, 5);

  private CalculoAcrescimoService service;
  private EntidadeCorrecaoDTO entidadeCorrecao;
  private FormaCorrecao formaCorrecao;
  private FormaPagamento formaPagamento;
  private Tributo tributo;
  /**
   * Filled only by the currency-change test; otherwise passed to the service empty.
   */
  private final List<MudancaMonetaria> mudancas = new ArrayList<>();
  /**
   * Filled only by the business-day penalty case that has a Friday holiday.
   */
  private final List<Feriado> feriados = new ArrayList<>();

  @BeforeEach
  void setUp() throws Exception {
    // DiaUtilService is built by reflection with setAccessible, since it is created outside Spring
    // and its repository is passed as null.
    Constructor<DiaUtilService> construtor =
        DiaUtilService.class.getDeclaredConstructor(FeriadoRepository.class);
    construtor.setAccessible(true);
    DiaUtilService diaUtilService = construtor.newInstance((FeriadoRepository) null);
    // The same DiaUtilService instance goes both to the special-penalty calculator and to the
    // service; the remaining six collaborators are null.
    service = new CalculoAcrescimoService(null, new CalculoMultaEspecialService(diaUtilService),
        diaUtilService, null, null, null, null, null, null);

    formaCorrecao = new FormaCorrecao();
    formaCorrecao.setId(10L);
    formaCorrecao.setDescricao("Correção");
    // By default correction counts from the due date; two tests switch to the launch date.
    formaCorrecao.setTipoCorrecao(TipoCorrecao.DATA_VENCIMENTO);

    formaPagamento = new FormaPagamento();
    formaPagamento.setId(1L);
    // A PARCELADO payment form with id 1; novo puts this id into every DTO.
    formaPagamento.setTipoFormaPagamento(TipoFormaPagamento.PARCELADO);

    // Holds default incidence flags; calcula stores it in the cache, and one test switches off all
    // three incidences.
    tributo = new Tributo();

    entidadeCorrecao = new EntidadeCorrecaoDTO();
    entidadeCorrecao.setEntidade(ENTIDADE);
    entidadeCorrecao.setExercicio(EXERCICIO);
    entidadeCorrecao.setPrincipal(true);
    entidadeCorrecao.setFormaCorrecao(formaCorrecao);
    // 1 means 1% of 1000 per counted unit, so 5 complete months give 50 and 152 days give 1520.
    entidadeCorrecao.setJuroMora(BigDecimal.ONE);
    entidadeCorrecao.setMesJuros(TipoJuros.MES_COMPLETO);
    entidadeCorrecao.setMultaDias(MultaDiasCorrecao.CORRIDO);
    entidadeCorrecao.setBaseCorrecaoMonetaria(BaseCorrecaoMonetaria.PRINCIPAL);
    entidadeCorrecao.setBaseJuros(BaseJurosCorrecao.PRINCIPAL);
    entidadeCorrecao.setBaseMulta(BaseMultaCorrecao.PRINCIPAL);
    // Empty index-rule objects; one test sets dividaAtiva false on each so that no addition
    // applies to active debt.
    entidadeCorrecao.setEntidadeCorrecaoIndiceCorrecao(new EntidadeCorrecaoIndiceCorrecao());
    entidadeCorrecao.setEntidadeCorrecaoIndiceJuros(new EntidadeCorrecaoIndiceJuros());
    entidadeCorrecao.setEntidadeCorrecaoIndiceMulta(new EntidadeCorrecaoIndiceMulta());
  }

  // ---- juros ----

  /**
   * Vencimento 31/01/2024, pagamento 01/07/2024 (152 dias), juros mora 1% sobre 1000: meses
   * completos 5 (30/06 < 01/07 mas o dia 1 não alcança o dia 31), mês incompleto 6, próximo mês 6
   * viradas, diário 152, mês corrido 152/30 = 5, após vencimento 6 viradas + 1, único 1.
   */
  @ParameterizedTest
  @CsvSource({"MES_COMPLETO,50.00", "MES_INCOMPLETO,60.00", "PROXIMO_MES,60.00",
      "DIARIO,1520.00", "MES_CORRIDO,50.00", "APOS_VENCIMENTO,70.00", "UNICO_NA_PARCELA,10.00"})
  void jurosPorFormaDeContagem(TipoJuros tipoJuros, String esperado) {
    entidadeCorrecao.setMesJuros(tipoJuros);

    AcrescimoDTO dto = calcula(data("2024-01-31"), data("2024-07-01"));

    assertThat(dto.getValorJuros()).isEqualByComparingTo(esperado);
    // No index and no penalty bracket are configured here, so penalty and correction must stay
    // zero while only interest varies.
    assertThat(dto.getValorMulta()).isEqualByComparingTo("0");
    assertThat(dto.getValorCorrecao()).isEqualByComparingTo("0");
  }

  /**
   * Base dos juros com correção e multa: correção (40,502, sem arredondar por partes) e multa 2%
   * (20) entram na base, 1060,502 × 1% × 2 meses = 21,21004.
   */
  @Test
  void jurosSobrePrincipalCorrecaoEMulta() {
    indicePercentualMensal();
    faixa(1L, null, "2", false, false);
    entidadeCorrecao.setBaseJuros(BaseJurosCorrecao.PRINCIPAL_CORRECAO_MULTA);

    AcrescimoDTO dto = calcula(data("2024-01-10"), data("2024-03-15"));

    assertThat(dto.getValorCorrecao()).isEqualByComparingTo("40.50");
    assertThat(dto.getValorMulta()).isEqualByComparingTo("20.00");
    // 21.21004 is shown as 21.21. Two complete months pass from 10/01 to 15/03 under MES_COMPLETO.
    assertThat(dto.getValorJuros()).isEqualByComparingTo("21.21");
  }

  // ---- sem acréscimo até o vencimento ----

  @Test
  void pagamentoNoVencimentoNaoTemAcrescimo() {
    indicePercentualMensal();
    faixa(1L, null, "2", false, false);
    entidadeCorrecao.setMesJuros(TipoJuros.UNICO_NA_PARCELA);

    // Payment on the due date itself gives no interest, penalty or correction, and the principal
    // is unchanged.
    AcrescimoDTO dto = calcula(data("2024-03-15"), data("2024-03-15"));

    assertThat(dto.getValorJuros()).isEqualByComparingTo("0");
    assertThat(dto.getValorMulta()).isEqualByComparingTo("0");
    assertThat(dto.getValorCorrecao()).isEqualByComparingTo("0");
    assertThat(dto.getValor()).isEqualByComparingTo("1000.00");
  }

  /**
   * Correção a partir do lançamento sempre calcula, mas antes do vencimento cada acréscimo fica
   * com o valor do cadastro.
   */
  @Test
  void antesDoVencimentoMantemAcrescimosDoCadastro() {
    formaCorrecao.setTipoCorrecao(TipoCorrecao.DATA_LANCAMENTO);
    indicePercentualMensal();
    faixa(1L, null, "2", false, false);
    entidadeCorrecao.setMesJuros(TipoJuros.UNICO_NA_PARCELA);

    // The cadastro values are interest 5, penalty 3 and correction 2. Payment on 14/03 falls one
    // day before the 15/03 due date.
    AcrescimoDTO dto = calcula(novo(data("2024-03-15"), data("2024-03-14"), "5", "3", "2"));

    assertThat(dto.getValorJuros()).isEqualByComparingTo("5");
    assertThat(dto.getValorMulta()).isEqualByComparingTo("3");
    assertThat(dto.getValorCorrecao()).isEqualByComparingTo("2");
  }

  /**
   * Vencimento num sábado pago na segunda seguinte não tem juros nem multa; na terça tem. O
   * vencimento guardado volta a ser o sábado.
   */
  @Test
  void vencimentoEmDiaNaoUtilPagoNoProximoDiaUtil() {
    faixa(1L, null, "2", false, false);
    entidadeCorrecao.setMesJuros(TipoJuros.UNICO_NA_PARCELA);

    // 16/03/2024 is a Saturday and 18/03 the Monday after; no holidays are registered.
    AcrescimoDTO segunda = calcula(data("2024-03-16"), data("2024-03-18"));
    AcrescimoDTO terca = calcula(data("2024-03-16"), data("2024-03-19"));

    assertThat(segunda.getValorJuros()).isEqualByComparingTo("0");
    assertThat(segunda.getValorMulta()).isEqualByComparingTo("0");
    assertThat(segunda.getDataVencimento()).isEqualTo(data("2024-03-16"));
    // On Tuesday the single-charge interest is 1% of 1000 = 10 and the 2% penalty is 20.
    assertThat(terca.getValorJuros()).isEqualByComparingTo("10.00");
    assertThat(terca.getValorMulta()).isEqualByComparingTo("20.00");
  }

  // ---- multa ----

  /**
   * Faixas: exercício 1 dia em diante 2% e 31 a 60 dias 10% (a de início maior vence); dívida
   * ativa/juízo 20%; parcelado 5%. Vencimento 10/01/2024.
   */
  @ParameterizedTest
  @CsvSource({
      "NO_EXERCICIO,false,2024-01-20,20.00",
      "NO_EXERCICIO,false,2024-02-19,100.00",
      "NO_EXERCICIO,false,2024-03-15,20.00",
      "DIVIDA_ATIVA,false,2024-01-20,200.00",
      "JUIZO,false,2024-01-20,200.00",
      "NO_EXERCICIO,true,2024-01-20,50.00"})
  void multaPorFaixa(SituacaoLegal situacao, boolean parcelado, LocalDate referencia,
      String esperado) {
    // In order, these add the regular bracket from day 1 at 2%, the regular bracket for days 31 to
    // 60 at 10%, the active-debt bracket from day 1 at 20%, and the instalment bracket from day 1
    // at 5%. A null end day leaves a bracket open.
    faixa(1L, null, "2", false, false);
    faixa(31L, 60L, "10", false, false);
    faixa(1L, null, "20", true, false);
    faixa(1L, null, "5", false, true);
    // Days late from 10/01: 20/01 is 10 days (2% = 20), 19/02 is 21 + 19 = 40 days (10% = 100),
    // 15/03 is 65 days, past 60 (back to 2% = 20).
    AcrescimoDTO dto = novo(data("2024-01-10"), referencia, "0", "0", "0");
    // The situation and the instalment flag pick which bracket set applies: DIVIDA_ATIVA and JUIZO
    // give 20% = 200, and parcelado gives 5% = 50.
    dto.setSituacaoLegal(situacao);
    dto.setParcelado(parcelado);

    assertThat(calcula(dto).getValorMulta()).isEqualByComparingTo(esperado);
  }

  /**
   * Vencimento quinta 29/02/2024, pagamento segunda 04/03: 4 dias corridos; em dias úteis quinta,
   * sexta e segunda (3), ou 2 com feriado na sexta.
   */
  @ParameterizedTest
  @CsvSource({"CORRIDO,,40.00", "UTIL,,30.00", "UTIL,2024-03-01,10.00"})
  void multaPorDiasCorridosOuUteis(MultaDiasCorrecao multaDias, LocalDate feriado,
      String esperado) {
    entidadeCorrecao.setMultaDias(multaDias);
    // The brackets are days 1 to 2 at 1%, day 3 at 3%, and day 4 onward at 4%. So 4 calendar days
    // give 40, 3 business days give 30, and 2 business days give 10.
    faixa(1L, 2L, "1", false, false);
    faixa(3L, 3L, "3", false, false);
    faixa(4L, null, "4", false, false);
    // An empty CsvSource cell arrives as null, so only the third row registers the Friday holiday.
    if (feriado != null) {
      Feriado f = new Feriado();
      f.setData(feriado);
      feriados.add(f);
    }

    assertThat(calcula(data("2024-02-29"), data("2024-03-04")).getValorMulta())
        .isEqualByComparingTo(esperado);
  }

  /**
   * Multa comum 2% mais a especial de 0,33% ao dia após 5 dias de carência, até 20%. Vencimento
   * 10/01/2024: 10 dias dão 5 × 0,33 = 1,65%; 100 dias passam do teto; 3 dias ficam na carência;
   * sobreporMulta deixa só a comum.
   */
  @ParameterizedTest
  @CsvSource({"false,2024-01-20,36.50", "false,2024-04-19,220.00", "false,2024-01-13,20.00",
      "true,2024-01-20,20.00"})
  void multaEspecialSomadaAComum(boolean sobreporMulta, LocalDate referencia, String esperado) {
    // The rows work out as follows. 10 days give (2 + 1.65)% = 36.50. 21 + 29 + 31 + 19 = 100 days
    // cap the special rate at 20%, giving (2 + 20)% = 220. 3 days stay within the grace period,
    // giving only 20.
    faixa(1L, null, "2", false, false);
    EntidadeCorrecaoMultaEspecial especial = new EntidadeCorrecaoMultaEspecial();
    especial.setDiasCarencia(5L);
    especial.setPercentualDiario(new BigDecimal("0.33"));
    especial.setPercentualMaximo(new BigDecimal("20"));
    entidadeCorrecao.getCorrecaoMultaEspecial().add(especial);
    // With sobreporMulta true, the 10-day case keeps only the regular 2% = 20.
    entidadeCorrecao.setSobreporMulta(sobreporMulta);

    assertThat(calcula(data("2024-01-10"), referencia).getValorMulta())
        .isEqualByComparingTo(esperado);
  }

  // ---- acréscimos que não incidem ----

  @Test
  void tributoSemIncidenciaMantemAcrescimosDoCadastro() {
    indicePercentualMensal();
    faixa(1L, null, "2", false, false);
    // An index and a bracket exist, but with all three incidences off the DTO's own values 5, 3
    // and 2 are kept.
    tributo.setIncideCorrecao(false);
    tributo.setIncideJuros(false);
    tributo.setIncideMulta(false);

    AcrescimoDTO dto = calcula(novo(data("2024-01-10"), data("2024-03-15"), "5", "3", "2"));

    assertThat(dto.getValorJuros()).isEqualByComparingTo("5");
    assertThat(dto.getValorMulta()).isEqualByComparingTo("3");
    assertThat(dto.getValorCorrecao()).isEqualByComparingTo("2");
  }

  @Test
  void situacaoLegalSemIncidenciaMantemAcrescimosDoCadastro() {
    indicePercentualMensal();
    // Only an active-debt bracket exists, and each index rule below excludes active debt.
    faixa(1L, null, "20", true, false);
    entidadeCorrecao.getEntidadeCorrecaoIndiceCorrecao().setDividaAtiva(false);
    entidadeCorrecao.getEntidadeCorrecaoIndiceJuros().setDividaAtiva(false);
    entidadeCorrecao.getEntidadeCorrecaoIndiceMulta().setDividaAtiva(false);
    AcrescimoDTO dto = novo(data("2024-01-10"), data("2024-03-15"), "5", "3", "2");
    dto.setSituacaoLegal(SituacaoLegal.DIVIDA_ATIVA);

    calcula(dto);

    assertThat(dto.getValorJuros()).isEqualByComparingTo("5");
    assertThat(dto.getValorMulta()).isEqualByComparingTo("3");
    assertThat(dto.getValorCorrecao()).isEqualByComparingTo("2");
  }

  // ---- correção ----

  /**
   * Percentual mensal composto desde o vencimento 10/01/2024 até 15/03: janeiro 1% de 1000 = 10,
   * fevereiro 2% de 1010 = 20,2, março 1% de 1030,2 = 10,302; total 40,502.
   */
  @Test
  void correcaoPercentualCompostaDesdeOVencimento() {
    indicePercentualMensal();

    AcrescimoDTO dto = calcula(data("2024-01-10"), data("2024-03-15"));

    // 40.502 is shown as 40.50. The principal stays 1000 because the correction is not aggregated
    // to it.
    assertThat(dto.getValorCorrecao()).isEqualByComparingTo("40.50");
    assertThat(dto.getValor()).isEqualByComparingTo("1000.00");
  }

  /**
   * Correção sobre principal e multa (2% = 20): a base da correção é 1020, mas o principal
   * continua 1000 e a multa segue à parte.
   */
  @Test
  void correcaoSobrePrincipalEMultaNaoSomaAMultaAoPrincipal() {
    indicePercentualMensal();
    faixa(1L, null, "2", false, false);
    // The compounded factor is 1.01 × 1.02 × 1.01 = 1.040502, so 1020 × 0.040502 = 41.31204, shown
    // as 41.31.
    entidadeCorrecao.setBaseCorrecaoMonetaria(BaseCorrecaoMonetaria.PRINCIPAL_MULTA);

    AcrescimoDTO dto = calcula(data("2024-01-10"), data("2024-03-15"));

    assertThat(dto.getValor()).isEqualByComparingTo("1000.00");
    assertThat(dto.getValorMulta()).isEqualByComparingTo("20.00");
    assertThat(dto.getValorCorrecao()).isEqualByComparingTo("41.31");
  }

  /**
   * Desde o lançamento 05/12/2023: dezembro 1% de 1000 = 10, janeiro 1% de 1010 = 10,1,
   * fevereiro 2% de 1020,1 = 20,402, março 1% de 1040,502 = 10,40502; total 50,90702.
   */
  @Test
  void correcaoDesdeOLancamento() {
    formaCorrecao.setTipoCorrecao(TipoCorrecao.DATA_LANCAMENTO);
    indicePercentualMensal();

    assertThat(calcula(data("2024-01-10"), data("2024-03-15")).getValorCorrecao())
        .isEqualByComparingTo("50.91");
  }

  /**
   * Acumulado: o valor do primeiro mês (5%) já traz tudo; os meses seguintes não somam.
   */
  @Test
  void correcaoAcumuladaNaoCompoe() {
    // The index values are 5% for January, 3% for February and 2% for March, with no end date on
    // the composite index.
    indice(FormaCalculo.ACUMULADO, null, "2024-01-01", "5", "2024-02-01", "3", "2024-03-01", "2");

    assertThat(calcula(data("2024-01-10"), data("2024-03-15")).getValorCorrecao())
        .isEqualByComparingTo("50.00");
  }

  /**
   * Variação do índice de 100 (janeiro) a 110 (último valor até o pagamento): 1000 × 110 / 100 −
   * 1000.
   */
  @Test
  void correcaoPorVariacaoDoIndice() {
    // The composite index runs until 31/12/2024, so all three values fall inside it.
    indice(FormaCalculo.VARIACAO, data("2024-12-31"), "2024-01-01", "100", "2024-02-01", "104",
        "2024-03-01", "110");

    assertThat(calcula(data("2024-01-10"), data("2024-03-15")).getValorCorrecao())
        .isEqualByComparingTo("100.00");
  }

  /**
   * Unidade fiscal de 2,00 em janeiro e 2,20 em março, com mudança de moeda (fator 2) em 01/02: o
   * principal vencido antes da mudança passa a 500 e a unidade de janeiro vale 1,00 na moeda nova,
   * então 500 × 2,20 / 1,00 − 500 = 600.
   */
  @Test
  void correcaoPorValorAtualAtravesDeMudancaDeMoeda() {
    indice(FormaCalculo.VALOR_ATUAL, data("2024-12-31"), "2024-01-01", "2.00", "2024-03-01",
        "2.20");
    MudancaMonetaria mudanca = new MudancaMonetaria();
    mudanca.setId(1L);
    mudanca.setDataMudanca(data("2024-02-01"));
    mudanca.setFatorConversao(new BigDecimal("2"));
    mudancas.add(mudanca);

    AcrescimoDTO dto = calcula(data("2024-01-10"), data("2024-03-15"));

    // The principal is reported in the new currency: 1000 / 2 = 500.
    assertThat(dto.getValor()).isEqualByComparingTo("500.00");
    assertThat(dto.getValorCorrecao()).isEqualByComparingTo("600.00");
  }

  @Test
  void correcaoAgregadaAoPrincipalOuAosJuros() {
    indicePercentualMensal();
    formaCorrecao.setAgregaAoValorDoPrincipal(true);

    AcrescimoDTO principal = calcula(data("2024-01-10"), data("2024-03-15"));

    // The correction of 40.50 is added to the principal, 1000 + 40.50 = 1040.50, and is reported
    // as zero.
    assertThat(principal.getValor()).isEqualByComparingTo("1040.50");
    assertThat(principal.getValorCorrecao()).isEqualByComparingTo("0");

    formaCorrecao.setAgregaAoValorDoPrincipal(false);
    formaCorrecao.setAgregaAoJuros(true);

    AcrescimoDTO juros = calcula(data("2024-01-10"), data("2024-03-15"));

    assertThat(juros.getValor()).isEqualByComparingTo("1000.00");
    // Interest is two complete months at 1% of 1000 = 20, plus the correction of 40.50, giving
    // 60.50.
    assertThat(juros.getValorJuros()).isEqualByComparingTo("60.50");
    assertThat(juros.getValorCorrecao()).isEqualByComparingTo("0");
  }

  // ---- apoio ----

  private static LocalDate data(String texto) {
    return LocalDate.parse(texto);
  }

  /**
   * Builds a parcel of 1000.00 with the given cadastro interest, penalty and correction. It uses
   * the fixed entity, year and launch date, debt 7, tribute IPTU, the fixture payment and
   * correction form ids, NO_EXERCICIO, no instalment and no discount calculation.
   */
  private AcrescimoDTO novo(LocalDate vencimento, LocalDate referencia, String juros,
      String multa, String correcao) {
    DividaDTO divida = new DividaDTO();
    divida.setDivida(7L);
    return AcrescimoDTO.builder()
        .valor(new BigDecimal("1000.00"))
        .valorJuros(new BigDecimal(juros))
        .valorMulta(new BigDecimal(multa))
        .valorCorrecao(new BigDecimal(correcao))
        .entidade(ENTIDADE)
        .exercicio(EXERCICIO)
        .dataLancamento(LANCAMENTO)
        .dataVencimento(vencimento)
        .dataReferencia(referencia)
        .divida(divida)
        .tributo("IPTU")
        .formaPagamento(formaPagamento.getId())
        .formaCorrecao(formaCorrecao.getId())
        .situacaoLegal(SituacaoLegal.NO_EXERCICIO)
        .parcelado(false)
        .calculaValorDesconto(false)
        .build();
  }

  private AcrescimoDTO calcula(LocalDate vencimento, LocalDate referencia) {
    return calcula(novo(vencimento, referencia, "0", "0", "0"));
  }

  private AcrescimoDTO calcula(AcrescimoDTO dto) {
    Map<String, Tributo> cacheTributos = new HashMap<>();
    // Cache key in the form entidade-exercicio-tributo, here 1-2024-IPTU, mapped to the fixture
    // tribute.
    cacheTributos.put(String.format("%d-%d-%s", ENTIDADE, EXERCICIO, dto.getTributo()), tributo);
    // Each call passes the single correction rule, form and payment form, the current change and
    // holiday lists, and a last map that starts empty.
    return service.calculaAcrescimos(dto, List.of(entidadeCorrecao), List.of(formaCorrecao),
        List.of(formaPagamento), mudancas, feriados, cacheTributos, new HashMap<>());
  }

  /**
   * Appends one penalty bracket to the correction rules. A null diaFinal leaves the bracket
   * open-ended, and the two flags limit it to active debt or to instalments.
   */
  private void faixa(Long diaInicial, Long diaFinal, String percentual, boolean dividaAtiva,
      boolean parcelado) {
    EntidadeCorrecaoMulta faixa = new EntidadeCorrecaoMulta();
    faixa.setDiaInicial(diaInicial);
    faixa.setDiaFinal(diaFinal);
    faixa.setPercentual(new BigDecimal(percentual));
    faixa.setDividaAtiva(dividaAtiva);
    faixa.setParcelado(parcelado);
    entidadeCorrecao.getCorrecaoMulta().add(faixa);
  }

  private void indicePercentualMensal() {
    // Monthly percentages: December 1%, January 1%, February 2%, March 1%.
    indice(FormaCalculo.PERCENTUAL, null, "2023-12-01", "1", "2024-01-01", "1", "2024-02-01", "2",
        "2024-03-01", "1");
  }

  /**
   * Índice mensal em vigor desde 2000 na forma de correção, com pares data/valor.
   */
  private void indice(FormaCalculo formaCalculo, LocalDate dataFinal, String... datasValores) {
    IndiceCorrecao indiceCorrecao = new IndiceCorrecao();
    indiceCorrecao.setId(20L);
    indiceCorrecao.setDescricao("Índice");
    indiceCorrecao.setPeriodoCorrecao(PeriodoCorrecao.MENSAL);
    indiceCorrecao.setFormaCalculo(formaCalculo);
    // Reads the arguments in date/value pairs, so an odd count would index past the end of the
    // array.
    for (int i = 0; i < datasValores.length; i += 2) {
      indiceCorrecao.getValores().add(ValorIndice.builder().indiceCorrecao(indiceCorrecao)
          .data(data(datasValores[i])).valor(new BigDecimal(datasValores[i + 1])).build());
    }
    // Links the index to the fixture correction form from 2000-01-01 until dataFinal; null leaves
    // it open.
    IndiceComposto indiceComposto = new IndiceComposto();
    indiceComposto.setId(30L);
    indiceComposto.setFormaCorrecao(formaCorrecao);
    indiceComposto.setIndiceCorrecao(indiceCorrecao);
    indiceComposto.setDataInicial(data("2000-01-01"));
    indiceComposto.setDataFinal(dataFinal);
    formaCorrecao.getIndicesCompostos().add(indiceComposto);
  }
}

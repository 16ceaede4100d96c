/*
 * Holds one imported revenue-collection record, plus the credit and active-debt entries it was
 * matched against, and answers validation checks about it. loadInformacoesAdicionais must run
 * first: it turns the two numeric type ids into enum values. The type checks and the origin-based
 * rules read only those resolved values, so before that call they see null and behave as an
 * unknown origin. Count fields drive the duplicate checks, and a caller-supplied work date drives
 * the period checks.
 */
package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import br.com.ralronex.tributos.dto.TipoArrecadacao;
import br.com.ralronex.tributos.dto.diarioarrecadacao.TipoOrigemReceita;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@Builder
@Data
@NoArgsConstructor
@ToString
public class ArrecadacaoCreditoValidacao {

  /**
   * Null until loadInformacoesAdicionais resolves it from idTipoOrigemReceita.
   */
  private TipoOrigemReceita currentTipoOrigemReceita;
  private TipoArrecadacao currentTipoArrecadacao;

  private Long idTceArrTipoCredito;
  private Long nrArrecadacao;
  private Long nrAnoArrecadacao;
  private BigDecimal vlArrecadacao;
  private Long nrCredito;
  private Long nrAnoCredito;
  private Long nrDivida;
  private Long nrAnoDivida;
  private Long nrMes;
  private Long nrAno;
  private Long lancamentoNrCredito;
  private Long lancamentoNrAnoCredito;
  private Long inscricaoNrDivida;
  private Long inscricaoNrAnoDivida;
  /**
   * Must be non-null when isDuplicado runs, because the comparison unboxes it.
   */
  private Long qtRegistros;
  private Long qtArrecadacao;
  private Long nrArrecadacaoAnterior;
  private Long idTipoOrigemReceita;
  private Long idTipoArrecadacao;

  public void loadInformacoesAdicionais() {
    currentTipoOrigemReceita = TipoOrigemReceita.fromValue(idTipoOrigemReceita);
    currentTipoArrecadacao = TipoArrecadacao.fromValue(idTipoArrecadacao);
  }

  public boolean isDuplicado() {
    // A count of 2 gives true and a count of 1 gives false.
    return qtRegistros > 1L;
  }

  public boolean isTipoOrigemReceitaValida() {
    // Every enum constant matches, so this is false only when the resolved value is null.
    return Arrays.asList(TipoOrigemReceita.values()).contains(currentTipoOrigemReceita);
  }

  public boolean isLancamentoParaArrecadacaoValida() {
    // Debt-origin records skip the credit match. Otherwise the record passes with no credit at
    // all, or when number and year both equal the linked entry's. For example, 10/2023 against
    // 10/2023 passes, but a year given without a number fails.
    return isArrecadacaoDeDividaAtiva() ||
        (nrCredito == null && nrAnoCredito == null)
        || (nrAnoCredito != null && nrAnoCredito.equals(lancamentoNrAnoCredito)
        && nrCredito != null && nrCredito.equals(lancamentoNrCredito));
  }

  public boolean isInscricaoDividaAtivaParaArrecadacaoValida() {
    // Mirror of the credit rule: current-year records skip the debt match.
    return isArrecadacaoDoExercicio() ||
        (nrDivida == null && nrAnoDivida == null)
        || (nrAnoDivida != null && nrAnoDivida.equals(inscricaoNrAnoDivida)
        && nrDivida != null && nrDivida.equals(inscricaoNrDivida));
  }

  public boolean isTipoArrecadacaoValida() {
    return Arrays.asList(TipoArrecadacao.values()).contains(currentTipoArrecadacao);
  }

  public boolean isArrecadacaoDoAnoEMesDeTrabalho(LocalDate dataTrabalho) {
    // nrMes and nrAno must be non-null; they are compared as longs with the work date's month
    // (1–12) and year.
    return nrMes.equals((long) dataTrabalho.getMonthValue()) && nrAno.equals((long) dataTrabalho.getYear());
  }

  public boolean isValorArrecadacaoPositiva() {
    // Zero counts as valid.
    return vlArrecadacao.compareTo(BigDecimal.ZERO) >= 0;
  }

  public boolean isArrecadacaoDeLancamentoDoExercicio() {
    // Records of any origin other than debt need both credit fields set and both debt fields
    // absent.
    return isArrecadacaoDeDividaAtiva() ||
        (nrDivida == null && nrAnoDivida == null
            && nrCredito != null && nrAnoCredito != null);
  }

  public boolean isArreacadacaoDeInscricaoEmDividaAtiva() {
    return isArrecadacaoDoExercicio() ||
        (nrDivida != null && nrAnoDivida != null
            && nrCredito == null && nrAnoCredito == null);
  }

  public boolean isArrecadacaoDeLancamentoDoExercicioOuDividaAtiva() {
    return isArrecadacaoDeDividaAtiva() || isArrecadacaoDoExercicio();
  }

  public boolean isArrecadacaoDuplicado() {
    return qtArrecadacao > 1L;
  }

  public boolean isArrecadacaoELancamentoDeCreditoDoAnoDeTrabalho(LocalDate dataTrabalho) {
    // Records of neither origin pass. Current-year records check the credit year, and debt records
    // check the debt year. For example, a work date in 2024 with nrAnoCredito 2023 fails, and so
    // does a null year.
    return !(isArrecadacaoDoExercicio() || isArrecadacaoDeDividaAtiva()) ||
        (isArrecadacaoDoExercicio() ? (nrAnoCredito != null && nrAnoCredito.compareTo(Long.valueOf(dataTrabalho.getYear())) == 0) :
            (nrAnoDivida != null && nrAnoDivida.compareTo(Long.valueOf(dataTrabalho.getYear())) == 0));

  }

  private boolean isArrecadacaoDoExercicio() {
    return TipoOrigemReceita.NAO_INSCRITO_DIVIDA_ATIVA.equals(currentTipoOrigemReceita);
  }

  private boolean isArrecadacaoDeDividaAtiva() {
    return TipoOrigemReceita.DIVIDA_ATIVA.equals(currentTipoOrigemReceita);
  }

}

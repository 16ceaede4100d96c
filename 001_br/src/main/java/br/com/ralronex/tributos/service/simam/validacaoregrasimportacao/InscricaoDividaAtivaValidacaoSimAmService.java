/*
 * Checks one imported debt-registration record against a fixed series of rules and returns every
 * rule it breaks. The entry method reads the "dataFinal" job parameter from the Spring Batch step
 * as the processing date. It then asks the record to load its extra data and runs sixteen private
 * checks in a fixed order. Each check reads a flag or field from the record and, when the rule
 * fails, appends one ErrosImportacaoSIMAM with its own numeric code and message. No check stops
 * the others, so a single record can collect several errors.
 */
package br.com.ralronex.tributos.service.simam.validacaoregrasimportacao;

import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;
import br.com.ralronex.tributos.dto.TipoOperacaoCredito;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.InscricaoDividaAtivaValidacao;
import br.com.ralronex.tributos.util.DateUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.batch.core.StepExecution;
import org.springframework.stereotype.Service;

/**
 * Spring-managed bean with no fields, so one instance can validate any number of records and keeps
 * no state between calls.
 */
@Service
public class InscricaoDividaAtivaValidacaoSimAmService {

  /**
   * Returns an empty list when every check passes. The job parameters must contain a "dataFinal"
   * date: JobParameters.getDate returns null when it is absent, and requireNonNull then throws a
   * NullPointerException before any check runs.
   */
  public List<ErrosImportacaoSIMAM> validateInscricaoDividaAtiva(
      InscricaoDividaAtivaValidacao inscricao,
      StepExecution stepExecution) {
    // Only the three date-dependent checks use this value: the registration-month check and the
    // two year checks at the end.
    final LocalDate dataProcessamento = DateUtils
        .dateToLocalDate(Objects.requireNonNull(stepExecution.getJobExecution().getJobParameters().getDate("dataFinal")));
    final List<ErrosImportacaoSIMAM> erros = new ArrayList<>();
    // Runs before any check, so whatever it loads is already on the record when the flag methods
    // below read it.
    inscricao.loadInformacoesAdicionais();

    // The call order sets the order of errors in the returned list. Each check adds at most one
    // entry, so the list never holds more than sixteen errors.
    this.validaRegistroDuplicado(inscricao, erros);
    this.validaSequenciaNrDivida(inscricao, erros);
    this.validaTipoOperacaoCredito(inscricao, erros);
    this.validaInscricaoEmDividaAtiva(inscricao, erros);
    this.validaInscricaoPorImplantacaoDeSaldoOuARestituirDeAnosAnteriores(inscricao, erros);
    this.validaSeAInscricaoTemTipoCreditoConsolidado(inscricao, erros);
    this.validaSeEEscopoMunicipal(inscricao, erros);
    this.validaSeAInscricaoFoiDepoisDoLancamentoDeCredito(inscricao, erros);
    this.validaSeADataDeInscricaoEstaNoMesProcessado(inscricao, erros, dataProcessamento);
    this.validaSeOValorENegativo(inscricao, erros);
    this.validaSeTemCreditoRepetidoNaImplantacaoDeSaldoOuARestituirDeAnosAnteriores(inscricao, erros);
    this.validaSeTemCreditoRepetidoNasInscricoes(inscricao, erros);
    this.validaSeEImplantacaoDeSaldo(inscricao, erros);
    this.validaSeEInscricaoEmDividaAtiva(inscricao, erros);
    this.validaSeADividaEDoAnoDeProcessamento(inscricao, erros, dataProcessamento);
    this.validaSeOCreditoEDoAnoDeProcessamento(inscricao, erros, dataProcessamento);

    return erros;
  }

  private void validaRegistroDuplicado(InscricaoDividaAtivaValidacao inscricao, List<ErrosImportacaoSIMAM> erros) {
    if (inscricao.isDuplicado()) {
      final String message = "O conjunto (nrDivida e nrAnoDivida) declarado na tabela (InscricaoDividaAtiva) apresenta-se com registro " +
        "duplicado.";
      // Error codes are fixed per rule, which lets callers tell failures apart without reading the
      // message text.
      final Long codigoDoErro = 1353L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSequenciaNrDivida(InscricaoDividaAtivaValidacao inscricao, List<ErrosImportacaoSIMAM> erros) {
    if (!inscricao.isSequenciaValida()) {
      final String message = "O Número e Ano da Dívida Ativa (nrDivida e nrAnoDivida) declarados na tabela (InscricaoDividaAtiva) " +
        "apresenta quebra da sequencia numérica no ano de trabalho.";
      final Long codigoDoErro = 1354L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaTipoOperacaoCredito(InscricaoDividaAtivaValidacao inscricao, List<ErrosImportacaoSIMAM> erros) {
    // The message restricts the type to 2 or 3, but the rule itself is whatever
    // isTipoOperacaoCreditoValida decides.
    if (!inscricao.isTipoOperacaoCreditoValida()) {
      final String message = "O Tipo de Operação (idTipoOperacaoCredito) declarado na tabela (InscricaoDividaAtiva) deve existir na " +
        "tabela (TipoOperacaoCredito) e não pode ser diferente de 2 ou 3.";
      final Long codigoDoErro = 1355L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaInscricaoEmDividaAtiva(InscricaoDividaAtivaValidacao inscricao, List<ErrosImportacaoSIMAM> erros) {
    // equals is called on the constant, so a null type gives false here. The
    // later checks use List.contains, which simply returns false for null.
    boolean isInscricaoEmDividaAtiva = TipoOperacaoCredito.INSCRICAO_DIVIDA_ATIVA
        .equals(inscricao.getCurrentTipoOperacaoCredito());

    // Both conditions must hold. For example, type 3 with the credit number and year flag false
    // gives error 1356. Any other type skips this rule even when the flag is false.
    if (!inscricao.isInscricaoEmDividaAtivaComNrCreditoENrAnoCredito() &&
      isInscricaoEmDividaAtiva) {
      final String message = "O Tipo de Operação (idTipoOperacaoCredito) declarado na tabela (InscricaoDividaAtiva) é = 3 - Inscrição " +
        "em Dívida Ativa, portanto, os campos (nrCredito e nrAnoCredito) passam a ser obrigatórios.";
      final Long codigoDoErro = 1356L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaInscricaoPorImplantacaoDeSaldoOuARestituirDeAnosAnteriores(
      InscricaoDividaAtivaValidacao inscricao,
      List<ErrosImportacaoSIMAM> erros) {
    // A new fixed-size list is built on every call. Error 1357 is reported only when the current
    // type is one of these two and the record's flag for the nature, type and base-year fields is
    // false.
    List<TipoOperacaoCredito> tipoOperacoesAValidar = Arrays.asList(TipoOperacaoCredito.IMPLANTACAO_SALDOS_ANTERIORES,
      TipoOperacaoCredito.DIVIDAS_A_RESTITUIR);

    if (!inscricao.isInscricaoPorImplantacaoDeSaldoOuARestituiDeAnosAnterioresValida() &&
      tipoOperacoesAValidar.contains(inscricao.getCurrentTipoOperacaoCredito())) {
      final String message = "O Tipo de Operação (idTipoOperacaoCredito) declarado na tabela (InscricaoDividaAtiva) é = 2 - " +
        "Implantação de Saldos de Exercícios Anteriores ou 5- Dívida Ativa a Restituir de " +
        "Exercícios Anteriores, portanto, os campos (idTipoNaturezaCredito, " +
        "idTipoCredito e nrAnoBase) passam a ser obrigatórios.";
      final Long codigoDoErro = 1357L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSeAInscricaoTemTipoCreditoConsolidado(InscricaoDividaAtivaValidacao inscricao, List<ErrosImportacaoSIMAM> erros) {
    // A null idTipoNaturezaCredito skips this rule, so a missing nature is only reported by the
    // type-dependent rules (1357, 2123) and never as error 1358.
    if (!inscricao.isTipoCreditoConsolidado() &&
      inscricao.getIdTipoNaturezaCredito() != null) {
      final String message = "A combinação dos campos (idTipoNaturezaCredito e idTipoCredito) declarada na tabela (InscricaoDividaAtiva) não existe " +
        "nas posibilidades válidas da tabela (ConsolidacaoTipoCredito).";
      final Long codigoDoErro = 1358L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSeEEscopoMunicipal(InscricaoDividaAtivaValidacao inscricao, List<ErrosImportacaoSIMAM> erros) {
    // Fails whenever isEscopoMunicipal is false. The message ties this to the LeiAto table with
    // idEscopo 22.
    if (!inscricao.isEscopoMunicipal()) {
      final String message = "O Controle de Lei/Ato (cdControleLeiAto) declarado na  tabela (InscricaoDividaAtiva) não existe na tabela " +
        "(LeiAto) com (idEscopo) = 22.";
      final Long codigoDoErro = 1360L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSeAInscricaoFoiDepoisDoLancamentoDeCredito(InscricaoDividaAtivaValidacao inscricao, List<ErrosImportacaoSIMAM> erros) {
    // The message compares dtInscricao with dtLancamento from LancamentoCredito. The comparison
    // itself happens inside the record's flag method.
    if (!inscricao.isInscricaoDepoisDoLancamentoDeCredito()) {
      final String message = "A data da inscrição em dívida ativa (dtInscricao) declarada na tabela (InscricaoDividaAtiva) " +
        "não pode ser menor que a data do lançamento (dtLancamento) " +
        "informada na tabela (LancamentoCredito).";
      final Long codigoDoErro = 1361L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSeADataDeInscricaoEstaNoMesProcessado(
      InscricaoDividaAtivaValidacao inscricao,
      List<ErrosImportacaoSIMAM> erros,
      LocalDate dataProcessamento) {
    // Unlike most checks, this condition is not negated: a true result means the registration date
    // falls after the processed month, and that is the error.
    if (inscricao.isDataDeInscricaoDepoisDoMesProcessado(dataProcessamento)) {
      final String message = "A data da Inscrição em Dívida Ativa (dtInscricao) declarada na  tabela (InscricaoDividaAtiva) não " +
        "pode ser maior que o mês/ano de trabalho.";
      final Long codigoDoErro = 1362L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSeOValorENegativo(InscricaoDividaAtivaValidacao inscricao, List<ErrosImportacaoSIMAM> erros) {
    // Triggers when isValorPositivo is false. Whether a zero value passes depends on that method.
    if (!inscricao.isValorPositivo()) {
      final String message = "O valor inscrito em dívida ativa (vlInscricao) declarado na tabela (InscricaoDividaAtiva) não pode " +
        "ser negativo.";
      final Long codigoDoErro = 1363L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSeTemCreditoRepetidoNaImplantacaoDeSaldoOuARestituirDeAnosAnteriores(
      InscricaoDividaAtivaValidacao inscricao,
      List<ErrosImportacaoSIMAM> erros) {
    // This rule and the next use the same message but different codes (2117 and 2256). They read
    // separate flags, so one record can receive both errors.
    if (inscricao.isCreditoRepetidoEmImplantacaoDeSaldoOuARestuirDeAnosAnteriores()) {
      final String message = "O registro declarado na tabela (InscricaoDividaAtiva) para o conjunto  nrAnoDivida, idTipoOperacaoCredito, " +
        "nrCredito, nrAnoCredito, idTipoNaturezaCredito, idTipoCredito, " +
        "nrAnoBase, cdControleLeiAto, dtInscricao, nrAnoInscricao e mês da remessa) não pode ser " +
        "duplicado.";
      final Long codigoDoErro = 2117L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSeTemCreditoRepetidoNasInscricoes(InscricaoDividaAtivaValidacao inscricao, List<ErrosImportacaoSIMAM> erros) {
    // Uses the general repeated-credit flag rather than the one limited to types 2 and 5, and
    // reports it under code 2256.
    if (inscricao.isCreditoRepetido()) {
      final String message = "O registro declarado na tabela (InscricaoDividaAtiva) para o conjunto  nrAnoDivida, idTipoOperacaoCredito, " +
        "nrCredito, nrAnoCredito, idTipoNaturezaCredito, idTipoCredito, " +
        "nrAnoBase, cdControleLeiAto, dtInscricao, nrAnoInscricao e mês da remessa) não pode ser " +
        "duplicado.";
      final Long codigoDoErro = 2256L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSeEImplantacaoDeSaldo(InscricaoDividaAtivaValidacao inscricao, List<ErrosImportacaoSIMAM> erros) {
    List<TipoOperacaoCredito> tipoOperacoesAValidar = Arrays.asList(TipoOperacaoCredito.IMPLANTACAO_SALDOS_ANTERIORES,
      TipoOperacaoCredito.DIVIDAS_A_RESTITUIR);
    // All three conditions must hold: the flag is false, the type is 2 or 5, and a nature is
    // present. A record of type 2 or 5 with no nature therefore never gets error 2122.
    if (!inscricao.isImplantacaoDeSaldoValida() &&
      tipoOperacoesAValidar.contains(inscricao.getCurrentTipoOperacaoCredito()) &&
      inscricao.getIdTipoNaturezaCredito() != null) {
      // The message names only type 2, but the condition also covers DIVIDAS_A_RESTITUIR.
      final String message = "O Município informou o código (idTipoOperacaoCredito = 2 - Implantação de Saldos de Exercícios Anteriores) " +
        "na tabela (InscricaoDividaAtiva), portanto, os campos (nrCredito e nrAnoCredito) devem ser " +
        "vazios.";
      final Long codigoDoErro = 2122L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSeEInscricaoEmDividaAtiva(InscricaoDividaAtivaValidacao inscricao, List<ErrosImportacaoSIMAM> erros) {
    // The flag itself signals the failure: true means the record breaks the rule, so there is no
    // negation here.
    if (inscricao.isInscricaoEmDividaAtivaSemTipoNaturezaCreditoSemTipoCreditoSemNrAnoBase()) {
      final String message = "O Município informou o código (idTipoOperacaoCredito = 3 - Inscrição em Dívida Ativa) na " +
        "tabela (InscricaoDividaAtiva), portanto, os campos " +
        "(idTipoNaturezaCredito, idTipoCredito e nrAnoBase) devem ser vazios.";
      final Long codigoDoErro = 2123L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSeADividaEDoAnoDeProcessamento(
      InscricaoDividaAtivaValidacao inscricao,
      List<ErrosImportacaoSIMAM> erros,
      LocalDate dataProcessamento) {
    // A null nrAnoDivida skips the rule. The message ends with the processing year, for example
    // "...exercício financeiro de Y" when dataFinal falls in year Y.
    if (!inscricao.isNrAnoDividaDoAnoDeProcessamento(dataProcessamento) &&
      inscricao.getNrAnoDivida() != null) {
      final String message = "O registro declarado na tabela (InscricaoDividaAtiva) não pode conter o valor do campo (nrAnoDivida) " +
        "menor que o exercício financeiro de " + dataProcessamento.getYear();
      final Long codigoDoErro = 2236L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }

  private void validaSeOCreditoEDoAnoDeProcessamento(
      InscricaoDividaAtivaValidacao inscricao,
      List<ErrosImportacaoSIMAM> erros,
      LocalDate dataProcessamento) {
    // Same pattern as the debt-year rule, but for nrAnoCredito: a null credit year skips it. Note
    // that this message has no "de" before the year.
    if (!inscricao.isNrAnoCreditoDoAnoDeProcessamento(dataProcessamento) &&
      inscricao.getNrAnoCredito() != null) {
      final String message = "O registro declarado na tabela (InscricaoDividaAtiva) não pode estar vinculado com ano de crédito " +
        "(nrAnoCredito) menor que o exercício financeiro " + dataProcessamento.getYear();
      final Long codigoDoErro = 2247L;
      erros.add(ErrosImportacaoSIMAM.inscricaoDividaAtiva(inscricao, message, codigoDoErro));
    }
  }
}

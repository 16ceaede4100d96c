/*
 * Validates one ArrecadacaoCredito record of a Spring Batch import and returns every rule it
 * breaks as ErrosImportacaoSIMAM entries. The public method prepares the record, reads the work
 * date from the step's job parameters, then runs each private check in a fixed sequence against
 * one shared, mutable error list. Each check queries one boolean predicate on the record and, when
 * that predicate signals a failure, appends one error with its own numeric code and Portuguese
 * message. No check stops the others, so one record can come back with several errors, and an
 * empty list means it passed every rule.
 */
package br.com.ralronex.tributos.service.simam.validacaoregrasimportacao;

import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.ArrecadacaoCreditoValidacao;
import br.com.ralronex.tributos.util.DateUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.batch.core.StepExecution;
import org.springframework.stereotype.Service;

/**
 * Spring-managed and stateless: the class keeps no fields, so the same instance can handle any
 * number of records.
 */
@Service
public class ArrecadacaoCreditoValidacaoSimAmService {

    /**
     * Takes the record and the running step. The step is used only to read the job parameter
     * dataFinal, which becomes the work date for the month/year check and the credit-year check.
     */
    public List<ErrosImportacaoSIMAM> validaArrecadacao(ArrecadacaoCreditoValidacao arrecadacao, StepExecution stepExecution) {
        // Errors are appended in the order the checks run, and the caller gets them back in that
        // order.
        List<ErrosImportacaoSIMAM> erros = new ArrayList<>();

        // Called before any predicate is queried, so every check below sees whatever state this
        // load leaves on the record.
        arrecadacao.loadInformacoesAdicionais();

        // requireNonNull makes a job started without a dataFinal parameter fail here with a
        // NullPointerException, before any check runs. The Date is converted to LocalDate so it
        // can be handed to the record's date predicates.
        LocalDate datatrabalho = DateUtils.dateToLocalDate(Objects.requireNonNull(stepExecution
                .getJobParameters().getDate("dataFinal")));

        // All twelve checks run unconditionally. A record with both an unknown origin type and a
        // negative value gets both 2104 and 2109.
        validaSeTemNrArrecadacaoDuplicado(arrecadacao, erros);
        validaAOrigemDaReceita(arrecadacao, erros);
        validaLancamentoDoCreditoParaArrecadacao(arrecadacao, erros);
        validaInscricaoEmDividaAtivaParaArrecadacao(arrecadacao, erros);
        validaTipoDaArrecadacao(arrecadacao, erros);
        validaSeAArrecadacaoEDoMesEAnoDeTrabalho(arrecadacao, erros, datatrabalho);
        validaSeOValorArrecadadoEPositivo(arrecadacao, erros);
        validaSeArrecadacaoDeCreditoDoExercicio(arrecadacao, erros);
        validaSeArrecadacaoDeCreditoEmDividaAtiva(arrecadacao, erros);
        validaSeArrecadacaoDoExercicioOuDividaAtiva(arrecadacao, erros);
        validaSeArrecadacaoEstaDuplicada(arrecadacao, erros);
        validaSeArrecadacaoDoAnoDoCredito(arrecadacao, erros, datatrabalho);

        return erros;
    }

    private void validaSeTemNrArrecadacaoDuplicado(ArrecadacaoCreditoValidacao arrecadacao,
                                                   List<ErrosImportacaoSIMAM> erros) {
        // Unlike most checks here, this one reports when the predicate is true, because the
        // duplicate flag itself is the failure.
        if (arrecadacao.isDuplicado()) {
            String message = "O conjunto (nrArrecadacao e nrAnoArrecadacao) declarado na tabela (ArrecadacaoCredito)" +
                    " apresenta-se com registro duplicado.";
            Long codigoErro = 2103L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

    private void validaAOrigemDaReceita(ArrecadacaoCreditoValidacao arrecadacao,
                                        List<ErrosImportacaoSIMAM> erros) {
        if (!arrecadacao.isTipoOrigemReceitaValida()) {
            String message = "O Tipo de Origem de Receita (idTipoOrigemReceita) declarado na tabela " +
                    "(ArrecadacaoCredito) não existe na tabela (TipoOrigemReceita).";
            Long codigoErro = 2104L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

    private void validaLancamentoDoCreditoParaArrecadacao(ArrecadacaoCreditoValidacao arrecadacao,
                                                          List<ErrosImportacaoSIMAM> erros) {
        if (!arrecadacao.isLancamentoParaArrecadacaoValida()) {
            String message = "O código e ano do crédito (nrCredito e nrAnoCredito) declarado na tabela " +
                    "(ArrecadacaoCredito) deve existir na tabela (LancamentoCredito).";
            Long codigoErro = 2105L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

    private void validaInscricaoEmDividaAtivaParaArrecadacao(ArrecadacaoCreditoValidacao arrecadacao,
                                                             List<ErrosImportacaoSIMAM> erros) {
        if (!arrecadacao.isInscricaoDividaAtivaParaArrecadacaoValida()) {
            String message = "O código e ano do crédito (nrDivida e nrAnoDivida) declarado na " +
                    " tabela (ArrecadacaoCredito) deve existir na tabela (InscricaoDividaAtiva).";
            Long codigoErro = 2106L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

    private void validaTipoDaArrecadacao(ArrecadacaoCreditoValidacao arrecadacao,
                                         List<ErrosImportacaoSIMAM> erros) {
        if (!arrecadacao.isTipoArrecadacaoValida()) {
            String message = "O Tipo de Arrecadação (idTipoArrecadacao) declarado na tabela " +
                    "(ArrecadacaoCredito) não existe na tabela (TipoArrecadacao).";
            Long codigoErro = 2107L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

    private void validaSeAArrecadacaoEDoMesEAnoDeTrabalho(ArrecadacaoCreditoValidacao arrecadacao,
                                                          List<ErrosImportacaoSIMAM> erros, LocalDate dataTrabalho) {
        // The predicate receives the work date derived from dataFinal, and the record fails with
        // 2108 when the predicate does not hold for that date.
        if (!arrecadacao.isArrecadacaoDoAnoEMesDeTrabalho(dataTrabalho)) {
            String message = "O Mês e Ano declarado na  tabela (ArrecadacaoCredito) " +
                    "não pode ser maior que o mês/ano de trabalho.";
            Long codigoErro = 2108L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

    private void validaSeOValorArrecadadoEPositivo(ArrecadacaoCreditoValidacao arrecadacao,
                                                   List<ErrosImportacaoSIMAM> erros) {
        if (!arrecadacao.isValorArrecadacaoPositiva()) {
            String message = "O valor da arrecadação (vlArrecadacao) declarado na tabela (ArrecadacaoCredito) " +
                    "não pode ser negativo.";
            Long codigoErro = 2109L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

    private void validaSeArrecadacaoDeCreditoDoExercicio(ArrecadacaoCreditoValidacao arrecadacao,
                                                         List<ErrosImportacaoSIMAM> erros) {
        // Code 2124 is the origin-type-1 rule. According to its message, such a record must carry
        // credit number and year and leave the debt fields empty.
        if (!arrecadacao.isArrecadacaoDeLancamentoDoExercicio()) {
            String message = "O código do tipo de origem de receita (idTipoOrigemReceita) informado na tabela " +
                    "(ArrecadacaoCredito) é = 1 - Originária de Crédito não Inscrito em Dívida Ativa, " +
                    "portanto, o valor dos campos (nrDivida e nrAnoDivida) deve ser vazio e " +
                    "os campos (nrCredito e nrAnoCredito) devem conter dados.";
            Long codigoErro = 2124L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

    private void validaSeArrecadacaoDeCreditoEmDividaAtiva(ArrecadacaoCreditoValidacao arrecadacao,
                                                           List<ErrosImportacaoSIMAM> erros) {
        // Mirror of the previous check for origin type 2, where the debt fields must be filled and
        // the credit fields left empty. The predicate name is spelled exactly as the record
        // declares it.
        if (!arrecadacao.isArreacadacaoDeInscricaoEmDividaAtiva()) {
            String message = "O código do tipo de origem de receita (idTipoOrigemReceita) informado na tabela " +
                    "(ArrecadacaoCredito) é = 2 - Originária de Dívida Ativa, portanto, o valor dos campos " +
                    "(nrCredito e nrAnoCredito) deve ser vazio e os campos (nrDivida e nrAnoDivida)" +
                    " devem conter dados. ";
            Long codigoErro = 2125L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

    private void validaSeArrecadacaoDoExercicioOuDividaAtiva(ArrecadacaoCreditoValidacao arrecadacao,
                                                             List<ErrosImportacaoSIMAM> erros) {
        // Reported separately from 2124 and 2125, so an origin type outside 1 and 2 is flagged
        // under its own code.
        if (!arrecadacao.isArrecadacaoDeLancamentoDoExercicioOuDividaAtiva()) {
            String message = "O tipo de origem de receita (idTipoOrigemReceita) informado na tabela " +
                    "(ArrecadacaoCredito), deve ser 1 ou 2.";
            Long codigoErro = 2126L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

    private void validaSeArrecadacaoEstaDuplicada(ArrecadacaoCreditoValidacao arrecadacao,
                                                  List<ErrosImportacaoSIMAM> erros) {
        // Like 2103, this fires when the predicate is true. According to its message it covers a
        // wider key that includes month and year, so it can flag records that 2103 does not.
        if (arrecadacao.isArrecadacaoDuplicado()) {
            String message = "O registro declarado na tabela " +
                    "(ArrecadacaoCredito) para o conjunto (nrAnoArrecadacao, idTipoOrigemReceita, nrCredito, " +
                    "nrAnoCredito, nrDivida, nrAnoDivida, idTipoArrecadacao, nrMes e nrAno) " +
                    "não pode ser duplicado.";
            Long codigoErro = 2127L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

    private void validaSeArrecadacaoDoAnoDoCredito(ArrecadacaoCreditoValidacao arrecadacao,
                                                   List<ErrosImportacaoSIMAM> erros,
                                                   LocalDate dataTrabalho) {
        // The year of the work date is embedded in the message. With dataFinal 2024-03-31, the
        // text ends in 2024.
        if (!arrecadacao.isArrecadacaoELancamentoDeCreditoDoAnoDeTrabalho(dataTrabalho)) {
            String message = "O registro declarado na tabela " +
                    "(ArrecadacaoCredito) não pode estar vinculado com ano de dívida (nrAnoDivida) " +
                    "ou ano de crédito (nrAnoCredito) menor que o exercício financeiro de " + dataTrabalho.getYear();
            Long codigoErro = 2253L;
            erros.add(ErrosImportacaoSIMAM.arrecadacao(arrecadacao, message, codigoErro));
        }
    }

}

/*
 * Checks one imported estorno-deducao-credito record against eight business rules and returns the
 * rule failures it finds. validate reads the dataFinal job parameter from the Spring Batch step
 * once, converts it to a LocalDate, and passes it only to the date rule; every other rule looks at
 * the DTO alone. Each private rule returns either an empty Optional when the record passes, or one
 * ErrosImportacaoSIMAM holding the record id, the ESTORNO_DEDUCAO_CREDITO record type, a fixed
 * error code, today's date and a message. No rule stops the others, so one record can collect
 * several errors in a single call.
 */
package br.com.ralronex.tributos.service.simam.validacaoregrasimportacao;

import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.EstornoDeducaoCreditoValidacaoDTO;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;
import br.com.ralronex.tributos.util.DateUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.batch.core.StepExecution;
import org.springframework.stereotype.Service;

@Service
public class EstornoDeducaoCreditoValidacaoAMService {

    /**
     * Compared against the DTO's escopoLei in the lei/ato rule; a record whose law has any other
     * scope fails with code 1349.
     */
    private static final Long TRIBUTOS_MUNICIPAIS = 22L;

    /**
     * All eight rules run in the listed order, and flatMap drops the empty Optionals. The returned
     * list therefore keeps rule order and is empty when the record passes everything.
     */
    public List<ErrosImportacaoSIMAM> validate(EstornoDeducaoCreditoValidacaoDTO estornoDeducaoCreditoValidacaoDTO, StepExecution stepExecution) {

        final var erros = new ArrayList<Optional<ErrosImportacaoSIMAM>>();
        // If dataFinal is missing, requireNonNull throws NullPointerException before any rule
        // runs, so the record is never partly validated.
        final var dataRemessa = DateUtils.dateToLocalDate(Objects.requireNonNull(stepExecution.getJobExecution().getJobParameters().getDate("dataFinal")));

        erros.add(validateRegistroDuplicadoNrEstorno(estornoDeducaoCreditoValidacaoDTO));
        erros.add(validateNrDeducaoExistente(estornoDeducaoCreditoValidacaoDTO));
        erros.add(validateCdControleLeiAto(estornoDeducaoCreditoValidacaoDTO));
        erros.add(validateDtEstorno(estornoDeducaoCreditoValidacaoDTO, dataRemessa));
        erros.add(validateVlEstorno(estornoDeducaoCreditoValidacaoDTO));
        erros.add(validateDsMotivo(estornoDeducaoCreditoValidacaoDTO));
        erros.add(validateRegistroDuplicadoNrDeducao(estornoDeducaoCreditoValidacaoDTO));
        erros.add(validateNrCreditoExercicioFinanceiro(estornoDeducaoCreditoValidacaoDTO));
        return erros.stream().flatMap(Optional::stream).collect(Collectors.toList());
    }

    private Optional<ErrosImportacaoSIMAM> validateRegistroDuplicadoNrEstorno(EstornoDeducaoCreditoValidacaoDTO estornoDeducaoCreditoValidacaoDTO) {
        // A value of 1 passes. A value of 2 or more means the pair nrEstorno/nrAnoEstorno appears
        // more than once, which gives code 1347.
        if (estornoDeducaoCreditoValidacaoDTO.getNrRegistroEstorno() > 1) {
            var mensagemErro = "O conjunto (nrEstorno e nrAnoEstorno) da tabela (EstornoDeducaoCredito) apresenta-se com registro duplicado.";
            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(estornoDeducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.ESTORNO_DEDUCAO_CREDITO)
                    .codigoErro(1347L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateNrDeducaoExistente(EstornoDeducaoCreditoValidacaoDTO estornoDeducaoCreditoValidacaoDTO) {
        // The error is raised only when the deduction number and its year are both null. A record
        // with just one of them missing passes this rule.
        if (Objects.isNull(estornoDeducaoCreditoValidacaoDTO.getNrDeducaoDeducaoCredito()) && Objects.isNull(estornoDeducaoCreditoValidacaoDTO.getNrAnoDeducaoDeducaoCredito())) {
            var mensagemErro = "O Número e Ano da Dedução do Crédito (nrDeducao e nrAnoDeducao) da tabela (EstornoDeducaoCredito) não existe na tabela (DeducaoCredito).";
            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(estornoDeducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.ESTORNO_DEDUCAO_CREDITO)
                    .codigoErro(1348L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateCdControleLeiAto(EstornoDeducaoCreditoValidacaoDTO estornoDeducaoCreditoValidacaoDTO) {
        // Passes only when the lei/ato control code was found and its scope equals
        // TRIBUTOS_MUNICIPAIS. A null escopoLei fails without throwing, because equals is called
        // on the constant rather than on the possibly null value.
        if (!Objects.isNull(estornoDeducaoCreditoValidacaoDTO.getCdControleLeiAtoCgAto()) && TRIBUTOS_MUNICIPAIS.equals(estornoDeducaoCreditoValidacaoDTO.getEscopoLei())) {
            return Optional.empty();
        }
        var mensagemErro = "O Controle de Lei/Ato (cdControleLeiAto) da tabela (EstornoDeducaoCredito) não existe na tabela (LeiAto) com (idEscopo) = 22.";
        return Optional.of(ErrosImportacaoSIMAM.builder()
                .idRegistro(estornoDeducaoCreditoValidacaoDTO.getId())
                .identificadorArquivo(TipoRegistroSimAm.ESTORNO_DEDUCAO_CREDITO)
                .codigoErro(1349L)
                .dataValidacao(LocalDate.now())
                .mensagemErro(mensagemErro)
                .build());
    }

    private Optional<ErrosImportacaoSIMAM> validateDtEstorno(EstornoDeducaoCreditoValidacaoDTO estornoDeducaoCreditoValidacaoDTO, LocalDate dataRemessa) {
        // Code 1350 can come from two cases: dtEstorno is earlier than the deduction date (checked
        // only when that date is known), or dtEstorno is later than dataRemessa. dtEstorno itself
        // must be non-null, because isBefore and isAfter are called on it. Both comparisons are
        // strict, so an estorno on the same day as the deduction or as dataRemessa passes.
        if ((Objects.nonNull(estornoDeducaoCreditoValidacaoDTO.getDtDeducaoDeducaoCredito()) && estornoDeducaoCreditoValidacaoDTO.getDtEstorno().isBefore(estornoDeducaoCreditoValidacaoDTO.getDtDeducaoDeducaoCredito())) ||
                estornoDeducaoCreditoValidacaoDTO.getDtEstorno().isAfter(dataRemessa)) {
            var mensagemErro = "A data do estorno da dedução do crédito (dtEstorno) da tabela (EstornoDeducaoCredito) não pode ser menor que (dtDeducao) informada na tabela (DeducaoCredito) e nem maior que o mês/ano de trabalho.";
            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(estornoDeducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.ESTORNO_DEDUCAO_CREDITO)
                    .codigoErro(1350L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateVlEstorno(EstornoDeducaoCreditoValidacaoDTO estornoDeducaoCreditoValidacaoDTO) {
        // Only negative values fail; zero passes here. vlEstorno must be non-null, or compareTo
        // throws.
        if (estornoDeducaoCreditoValidacaoDTO.getVlEstorno().compareTo(BigDecimal.ZERO) < 0) {
            var mensagemErro = "O valor do estorno da dedução do crédito (vlEstorno) da tabela (EstornoDeducaoCredito) não pode ser negativo.";
            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(estornoDeducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.ESTORNO_DEDUCAO_CREDITO)
                    .codigoErro(1351L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateDsMotivo(EstornoDeducaoCreditoValidacaoDTO estornoDeducaoCreditoValidacaoDTO) {
        // Length counts the raw string's chars, including surrounding spaces. A 19-character
        // motivo fails and a 20-character one passes. dsMotivo must be non-null.
        if (estornoDeducaoCreditoValidacaoDTO.getDsMotivo().length() < 20) {
            var mensagemErro = "A descrição do motivo do estorno da dedução do crédito (dsMotivo) da tabela (EstornoDeducaoCredito) deve possuir no mínimo 20 (vinte) caracteres.";
            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(estornoDeducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.ESTORNO_DEDUCAO_CREDITO)
                    .codigoErro(1352L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateRegistroDuplicadoNrDeducao(EstornoDeducaoCreditoValidacaoDTO estornoDeducaoCreditoValidacaoDTO) {
        // Same count check as code 1347, but applied to nrRegistroDeducao, which the message ties
        // to the wider key of year, deduction, law and date. A value of 2 or more gives code 2235.
        if (estornoDeducaoCreditoValidacaoDTO.getNrRegistroDeducao() > 1) {
            var mensagemErro = "O registro da tabela (EstornoDeducaoCredito) para o conjunto (nrAnoEstorno, nrDeducao, nrAnoDeducao, cdControleLeiAto, dtEstorno) não pode ser duplicado.";
            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(estornoDeducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.ESTORNO_DEDUCAO_CREDITO)
                    .codigoErro(2235L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateNrCreditoExercicioFinanceiro(EstornoDeducaoCreditoValidacaoDTO estornoDeducaoCreditoValidacaoDTO) {
        // A missing credit year skips the check. Otherwise 2022 or earlier gives code 2246, and
        // 2023 passes.
        if (Objects.nonNull(estornoDeducaoCreditoValidacaoDTO.getNrAnoCreditoDeducaoCredito()) && estornoDeducaoCreditoValidacaoDTO.getNrAnoCreditoDeducaoCredito() < 2023) {
            var mensagemErro = "O registro da tabela (EstornoDeducaoCredito) não pode estar vinculado com ano de crédito (nrAnoCredito) menor que o exercício financeiro de 2023.";
            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(estornoDeducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.ESTORNO_DEDUCAO_CREDITO)
                    .codigoErro(2246L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }
}

/*
 * Checks one active-debt deduction record against ten import rules and returns one error entry per
 * broken rule. The public validate method logs the record, runs each private check in a fixed
 * order and keeps only the errors they produce. Each error is built by from with the record id, a
 * message, a numeric code and the record type. Most checks look at counts, lookups and dates
 * already loaded into the DTO. The date check also reads the "dataInicial" job parameter, so the
 * StepExecution must come from a job that supplies it.
 */
package br.com.ralronex.tributos.service.simam.validacaoregrasimportacao;

import static br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM.from;

import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.DeducaoCreditoDaValidacaoDTO;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;
import br.com.ralronex.tributos.util.DateUtils;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.StepExecution;
import org.springframework.stereotype.Service;

/**
 * Holds only constants and no per-record state, so one Spring instance can validate every record
 * of the step; the logger comes from the Slf4j annotation.
 */
@Service
@Slf4j
public class DeducaoCreditoDaValidacaoAmService {

    /**
     * Escopo the linked law or act must have, matching the idEscopo = 22 named in the error
     * message.
     */
    private static final Long ESCOPO_LEI_MUNICIPAIS = 22L;
    /**
     * Earliest debt year accepted by the year-link rule; 2023 itself passes.
     */
    private static final Long EXERCICIO_VALIDACAO_DIVIDA = 2023L;

    /**
     * All ten checks run even after one fails, so the caller sees every problem with the record at
     * once; an empty list means the record passed.
     */
    public List<ErrosImportacaoSIMAM> validate(DeducaoCreditoDaValidacaoDTO deducaoCreditoDaValidacaoDTO, StepExecution stepExecution) {
        log.debug("Iniciando validação de DeducaoCreditoDa do registro {}", deducaoCreditoDaValidacaoDTO);
        List<Optional<ErrosImportacaoSIMAM>> erros = new ArrayList<>();
        erros.add(validateRegistroDeducaoDuplicado(deducaoCreditoDaValidacaoDTO));
        erros.add(validateSequencia(deducaoCreditoDaValidacaoDTO));
        erros.add(validateDivida(deducaoCreditoDaValidacaoDTO));
        erros.add(validateTipoDeducao(deducaoCreditoDaValidacaoDTO));
        erros.add(validateLeiAto(deducaoCreditoDaValidacaoDTO));
        erros.add(validateDataDeducao(deducaoCreditoDaValidacaoDTO, stepExecution));
        erros.add(validateValorDeducao(deducaoCreditoDaValidacaoDTO));
        erros.add(validateDescricaoMotivo(deducaoCreditoDaValidacaoDTO));
        erros.add(validateRegistroCreditoDuplicado(deducaoCreditoDaValidacaoDTO));
        erros.add(validateVinculoAnoDivida(deducaoCreditoDaValidacaoDTO));
        return erros.stream().filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    private Optional<ErrosImportacaoSIMAM> validateRegistroDeducaoDuplicado(DeducaoCreditoDaValidacaoDTO deducaoCreditoDaValidacaoDTO) {
        // The count covers records sharing nrDeducao and nrAnoDeducao; the record itself makes 1,
        // so only 2 or more is a duplicate.
        if (deducaoCreditoDaValidacaoDTO.getQtdRegistrosDeducaoDa() > 1) {
            return Optional.of(from(
                    deducaoCreditoDaValidacaoDTO.getIdTceDeducaoCreditoDa(),
                    "O conjunto (nrDeducao, nrAnoDeducao) declarado na tabela (DeducaoDividaAtiva) apresenta-se com registro duplicado.",
                    1389L,
                    TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateSequencia(DeducaoCreditoDaValidacaoDTO deducaoCreditoDaValidacaoDTO) {
        // A previous number of 0 means there is no earlier deduction to compare with, so the check
        // is skipped. Otherwise the gap must be exactly 1: previous 4 and current 5 pass, while 4
        // and 6, or 4 and 4, fail.
        if (deducaoCreditoDaValidacaoDTO.getNrDeducaoAnterior() != 0 && deducaoCreditoDaValidacaoDTO.getNrDeducao() - deducaoCreditoDaValidacaoDTO.getNrDeducaoAnterior() != 1) {
            return Optional.of(from(
                    deducaoCreditoDaValidacaoDTO.getIdTceDeducaoCreditoDa(),
                    "A combinação (nrDeducao e nrAnoDeducao) declarada na tabela (DeducaoDividaAtiva) apresenta-se com quebra da ordem sequencial no ano de trabalho.",
                    1390L,
                    TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateDivida(DeducaoCreditoDaValidacaoDTO deducaoCreditoDaValidacaoDTO) {
        // Only null values are tested here; any filled-in debt number and year pass, whatever
        // their values.
        if (Objects.isNull(deducaoCreditoDaValidacaoDTO.getNrDivida()) || Objects.isNull(deducaoCreditoDaValidacaoDTO.getNrAnoDivida())) {
            return Optional.of(from(
                    deducaoCreditoDaValidacaoDTO.getIdTceDeducaoCreditoDa(),
                    "O Número e Ano da Dívida Ativa (nrDivida e nrAnoDivida) declarados na tabela (DeducaoDividaAtiva) não existe na tabela (InscricaoDividaAtiva).",
                    1391L,
                    TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateTipoDeducao(DeducaoCreditoDaValidacaoDTO deducaoCreditoDaValidacaoDTO) {
        // A null type stands for a deduction type not found in the lookup.
        if (Objects.isNull(deducaoCreditoDaValidacaoDTO.getTipoDeducao())) {
            return Optional.of(from(
                    deducaoCreditoDaValidacaoDTO.getIdTceDeducaoCreditoDa(),
                    "O Tipo de Dedução da Dívida Ativa (idTipoDeducaoCredito) declarado na tabela (DeducaoDividaAtiva) não existe na tabela (TipoDeducaoCredito).",
                    1392L,
                    TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateLeiAto(DeducaoCreditoDaValidacaoDTO deducaoCreditoDaValidacaoDTO) {
        // Null is tested first so equals is never called on a null escopo; any escopo other than
        // 22 also fails.
        if (Objects.isNull(deducaoCreditoDaValidacaoDTO.getEscopolei())
                || !deducaoCreditoDaValidacaoDTO.getEscopolei().equals(ESCOPO_LEI_MUNICIPAIS)) {
            return Optional.of(from(
                    deducaoCreditoDaValidacaoDTO.getIdTceDeducaoCreditoDa(),
                    "O Controle de Lei/Ato (cdControleLeiAto) declarado na tabela (DeducaoDividaAtiva) não existe na tabela (LeiAto)" +
                            " com (idEscopo) = 22.",
                    1393L,
                    TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateDataDeducao(DeducaoCreditoDaValidacaoDTO deducaoCreditoDaValidacaoDTO, StepExecution stepExecution) {
        // Unlike the monetary-update check, which reads "dataFinal", this reads "dataInicial";
        // requireNonNull throws if the job lacks it, stopping validation of the record.
        LocalDate dataReferencia = DateUtils.dateToLocalDate(Objects.requireNonNull(stepExecution.getJobExecution().getJobParameters().getDate("dataInicial")));
        // One error code covers three cases: a missing date, a deduction before the inscription
        // (the same day passes), and a deduction in a later month than the reference. With
        // dataInicial 2024-03-01, a deduction on 2024-03-28 passes because only year and month are
        // compared, while one on 2024-04-01 fails.
        if (Objects.isNull(deducaoCreditoDaValidacaoDTO.getDtDeducao()) || Objects.isNull(deducaoCreditoDaValidacaoDTO.getDtInscricao())
                || deducaoCreditoDaValidacaoDTO.getDtDeducao().isBefore(deducaoCreditoDaValidacaoDTO.getDtInscricao())
                || YearMonth.from(deducaoCreditoDaValidacaoDTO.getDtDeducao()).isAfter(YearMonth.from(dataReferencia))) {
            return Optional.of(from(
                    deducaoCreditoDaValidacaoDTO.getIdTceDeducaoCreditoDa(),
                    "A data da dedução (dtDeducao) declarada na tabela (DeducaoDividaAtiva) não pode ser menor que (dtInscricao) informada na " +
                            "tabela (InscricaoDividaAtiva).",
                    1394L,
                    TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateValorDeducao(DeducaoCreditoDaValidacaoDTO deducaoCreditoDaValidacaoDTO) {
        // signum is -1 only for negative values, so zero passes.
        if (Objects.isNull(deducaoCreditoDaValidacaoDTO.getVlDeducao()) || deducaoCreditoDaValidacaoDTO.getVlDeducao().signum() == -1) {
            return Optional.of(from(
                    deducaoCreditoDaValidacaoDTO.getIdTceDeducaoCreditoDa(),
                    "O valor da dedução da dívida ativa (vlDeducao) declarado na tabela (DeducaoDividaAtiva) não pode ser negativo.",
                    1395L,
                    TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateDescricaoMotivo(DeducaoCreditoDaValidacaoDTO deducaoCreditoDaValidacaoDTO) {
        // Length counts every char, spaces included, so a 19-char motive fails and a 20-char one
        // passes.
        if (Objects.isNull(deducaoCreditoDaValidacaoDTO.getDsMotivo()) || deducaoCreditoDaValidacaoDTO.getDsMotivo().length() < 20) {
            return Optional.of(from(
                    deducaoCreditoDaValidacaoDTO.getIdTceDeducaoCreditoDa(),
                    "A descrição do motivo da dedução da dívida ativa (dsMotivo) declarada na tabela (DeducaoDividaAtiva) deve conter no " +
                            "mínimo 20 (vinte) caracteres.",
                    1396L,
                    TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateRegistroCreditoDuplicado(final DeducaoCreditoDaValidacaoDTO deducaoCreditoDaValidacaoDTO) {
        // A null count fails as well as a count above 1, so the record is also flagged when the
        // count was not loaded.
        if (Objects.isNull(deducaoCreditoDaValidacaoDTO.getQtdRegistrosDivida())
                || deducaoCreditoDaValidacaoDTO.getQtdRegistrosDivida() > 1) {
            return Optional.of(from(
                    deducaoCreditoDaValidacaoDTO.getIdTceDeducaoCreditoDa(),
                    "O registro declarado na tabela (DeducaoDividaAtiva) para o conjunto (nrAnoDeducao, nrDivida, nrAnoDivida, " +
                            "idTipoDeducaoCredito, cdControleLeiAto, dtDeducao) não pode ser duplicado ou ausente.",
                    2119L,
                    TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateVinculoAnoDivida(final DeducaoCreditoDaValidacaoDTO deducaoCreditoDaValidacaoDTO) {
        // Unlike the monetary-update rule, a null debt year is an error here; years below 2023,
        // such as 2022, fail, and 2023 passes.
        if (Objects.isNull(deducaoCreditoDaValidacaoDTO.getNrAnoDivida())
                || deducaoCreditoDaValidacaoDTO.getNrAnoDivida() < EXERCICIO_VALIDACAO_DIVIDA) {
            return Optional.of(from(
                    deducaoCreditoDaValidacaoDTO.getIdTceDeducaoCreditoDa(),
                    "O registro declarado na linha xxxx da tabela (DeducaoDividaAtiva) não pode estar vinculado com ano de dívida " +
                            "(nrAnoDivida) menor que o exercício financeiro de 2023.",
                    2251L,
                    TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA));
        }
        return Optional.empty();
    }

}

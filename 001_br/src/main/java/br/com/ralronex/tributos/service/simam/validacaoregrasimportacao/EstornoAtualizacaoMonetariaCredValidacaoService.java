package br.com.ralronex.tributos.service.simam.validacaoregrasimportacao;

import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.EstornoAtualizacaoMonetariaCredValidacaoDTO;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;
import br.com.ralronex.tributos.util.DateUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.batch.core.StepExecution;
import org.springframework.stereotype.Service;

/**
 * Checks one EstornoAtualizacaoCredito record and returns every rule it breaks. The list is empty
 * when the record is valid.
 */
@Service
public class EstornoAtualizacaoMonetariaCredValidacaoService {

    /**
     * Scope a LeiAto must belong to for estornos. The rule-1335 message text also says 22.
     */
    private static final Long CODIGO_ESCOPO_LEI = 22L;

    /**
     * stepExecution is used only by the date rule. If "dataFinal" is missing, the exception comes
     * from validateDtEstorno, and no errors are returned even though earlier rules already ran.
     */
    public List<ErrosImportacaoSIMAM> validateEstornoAtualizacaoMonetariaCred(EstornoAtualizacaoMonetariaCredValidacaoDTO dto,
                                                                              StepExecution stepExecution) {
        List<Optional<ErrosImportacaoSIMAM>> erros = new ArrayList<>();

        erros.add(validateRegistroDuplicado(dto));
        erros.add(validateSequenciaNrEstorno(dto));
        erros.add(validateNrAtualizacaoNrAnoAtualizacao(dto));
        erros.add(validateCdControleLeiAto(dto));
        erros.add(validateDtEstorno(dto, stepExecution));
        erros.add(validateVlEstorno(dto));
        erros.add(validateDsMotivo(dto));
        erros.add(validateNrAnoEstorno(dto));

        return erros.stream()
                .flatMap(Optional::stream)
                .collect(Collectors.toList());
    }


    // O conjunto (idPessoa, nrEstorno e nrAnoEstorno) da tabela (EstornoAtualizacaoCredito)
    // apresenta-se com registro duplicado no ano de trabalho.
    private Optional<ErrosImportacaoSIMAM> validateRegistroDuplicado(EstornoAtualizacaoMonetariaCredValidacaoDTO dto) {
        // A count above 1 means the (idPessoa, nrEstorno, nrAnoEstorno) set repeats.
        if (dto.getQtdRegistros() > 1) {
            return Optional.of(
                    ErrosImportacaoSIMAM.from(dto.getIdTceAtualizaMoneCredEst(),
                            "O conjunto (idPessoa, nrEstorno e nrAnoEstorno) da tabela (EstornoAtualizacaoCredito) " +
                                    "apresenta-se com registro duplicado no ano de trabalho",
                            1332L,
                            TipoRegistroSimAm.ESTORNO_ATUALIZACAO_MONETARIA_CREDITO)
            );
        }
        return Optional.empty();
    }

    // A combinação (nrEstorno e nrAnoEstorno) da tabela (EstornoAtualizacaoCredito)
    // apresenta-se quebra da ordem sequencial numérica no ano de trabalho.
    private Optional<ErrosImportacaoSIMAM> validateSequenciaNrEstorno(EstornoAtualizacaoMonetariaCredValidacaoDTO dto) {
        // The difference must be exactly 1. For example, previous 7 and current 8 passes. A gap (7
        // to 9) or a repeat (7 to 7) fails.
        if (dto.getNrEstorno() - dto.getNrEstornoAnterior() != 1) {
            return Optional.of(
                    ErrosImportacaoSIMAM.from(dto.getIdTceAtualizaMoneCredEst(),
                            "A combinação (nrEstorno e nrAnoEstorno) da tabela (EstornoAtualizacaoCredito) " +
                                    "apresenta-se quebra da ordem sequencial numérica no ano de trabalho.",
                            1333L,
                            TipoRegistroSimAm.ESTORNO_ATUALIZACAO_MONETARIA_CREDITO)
            );
        }
        return Optional.empty();
    }

    // A combinação (nrAtualizacao e nrAnoAtualizacao) da tabela (EstornoAtualizacaoCredito)
    // não existe na tabela (AtualizacaoCredito).
    private Optional<ErrosImportacaoSIMAM> validateNrAtualizacaoNrAnoAtualizacao(EstornoAtualizacaoMonetariaCredValidacaoDTO dto) {
        // Uses OR, so either half missing raises 1334. This is stricter than the deduction check,
        // which needs both missing.
        if (Objects.isNull(dto.getNrAtualizacao()) || Objects.isNull(dto.getNrAnoAtualizacao())) {
            return Optional.of(
                    ErrosImportacaoSIMAM.from(dto.getIdTceAtualizaMoneCredEst(),
                            "A combinação (nrAtualizacao e nrAnoAtualizacao) da tabela (EstornoAtualizacaoCredito) " +
                                    "não existe na tabela (AtualizacaoCredito).",
                            1334L,
                            TipoRegistroSimAm.ESTORNO_ATUALIZACAO_MONETARIA_CREDITO)
            );
        }
        return Optional.empty();
    }

    // O Controle da Lei/Ato (cdControleLeiAto) declarado da tabela (EstornoAtualizacaoCredito)
    // não existe na tabela (LeiAto) com (idEscopo) = 22 (Tributos Municipais).
    private Optional<ErrosImportacaoSIMAM> validateCdControleLeiAto(EstornoAtualizacaoMonetariaCredValidacaoDTO dto) {
        // A null escopo compares as unequal and is reported rather than throwing.
        if (Objects.isNull(dto.getCdControleLeiAto()) || !CODIGO_ESCOPO_LEI.equals(dto.getEscopoLei())) {
            return Optional.of(
                    ErrosImportacaoSIMAM.from(dto.getIdTceAtualizaMoneCredEst(),
                            "O Controle da Lei/Ato (cdControleLeiAto) declarado da tabela (EstornoAtualizacaoCredito) " +
                                    "não existe na tabela (LeiAto) com (idEscopo) = 22.",
                            1335L,
                            TipoRegistroSimAm.ESTORNO_ATUALIZACAO_MONETARIA_CREDITO)
            );
        }
        return Optional.empty();
    }

    // A data do estorno (dtEstorno) declarada da tabela (EstornoAtualizacaoCredito) não pode ser menor
    // que (dtAtualizacao) informada na tabela (AtualizacaoCredito) e nem maior que o mês/ano de trabalho.
    private Optional<ErrosImportacaoSIMAM> validateDtEstorno(EstornoAtualizacaoMonetariaCredValidacaoDTO dto,
                                                             StepExecution stepExecution) {
        // Read per call, so each record re-reads the job parameter. A missing value throws.
        LocalDate mesValidacao = DateUtils.dateToLocalDate(Objects.requireNonNull(stepExecution.getJobExecution()
                .getJobParameters()
                .getDate("dataFinal")));

        // dtEstorno is dereferenced here, so it must be non-null before any of the checks below.
        Month mesEstorno = dto.getDtEstorno().getMonth();
        Year anoEstorno = Year.of(dto.getDtEstorno().getYear());

        // Stricter than the deduction date rule. dtEstorno must fall in the same month and year as
        // dataFinal, not merely on or before it, so an estorno dated in the previous month fails.
        // A null dtAtualizacao is an error here, not skipped. The isNull check comes first so that
        // isBefore never receives null.
        if (Objects.isNull(dto.getDtAtualizacao()) || dto.getDtEstorno().isBefore(dto.getDtAtualizacao())
                || !mesEstorno.equals(mesValidacao.getMonth())
                || !anoEstorno.equals(Year.of(mesValidacao.getYear()))) {
            return Optional.of(ErrosImportacaoSIMAM.from(
                    dto.getIdTceAtualizaMoneCredEst(),
                    "A data do estorno (dtEstorno) declarada da tabela (EstornoAtualizacaoCredito) não pode ser" +
                            "menor que (dtAtualizacao) informada na tabela (AtualizacaoCredito) " +
                            "e nem maior que o mês/ano de trabalho.",
                    1336L,
                    TipoRegistroSimAm.ESTORNO_ATUALIZACAO_MONETARIA_CREDITO)
            );
        }
        return Optional.empty();
    }

    // O Valor do Estorno (vlEstorno) da tabela (EstornoAtualizacaoCredito) nao pode ser negativo.
    private Optional<ErrosImportacaoSIMAM> validateVlEstorno(EstornoAtualizacaoMonetariaCredValidacaoDTO dto) {
        // A null value is reported as 1337 instead of throwing. Zero passes.
        if (Objects.isNull(dto.getVlEstorno()) || dto.getVlEstorno().compareTo(BigDecimal.ZERO) < 0) {
            return Optional.of(
                    ErrosImportacaoSIMAM.from(dto.getIdTceAtualizaMoneCredEst(),
                            "O Valor do Estorno (vlEstorno) da tabela (EstornoAtualizacaoCredito) nao pode ser negativo.",
                            1337L,
                            TipoRegistroSimAm.ESTORNO_ATUALIZACAO_MONETARIA_CREDITO)
            );
        }
        return Optional.empty();
    }

    // A descrição do motivo do estorno (dsMotivo) declarado na tabela (EstornoAtualizacaoCredito) não pode conter menos de 20 caracteres.
    private Optional<ErrosImportacaoSIMAM> validateDsMotivo(EstornoAtualizacaoMonetariaCredValidacaoDTO dto) {
        // A null dsMotivo is reported rather than throwing. Exactly 20 characters passes.
        if (Objects.isNull(dto.getDsMotivo()) || dto.getDsMotivo().length() < 20) {
            return Optional.of(
                    ErrosImportacaoSIMAM.from(dto.getIdTceAtualizaMoneCredEst(),
                            "A descrição do motivo do estorno (dsMotivo) declarado na tabela (EstornoAtualizacaoCredito) " +
                                    "não pode conter menos de 20 caracteres.",
                            1338L,
                            TipoRegistroSimAm.ESTORNO_ATUALIZACAO_MONETARIA_CREDITO)
            );
        }
        return Optional.empty();
    }

    // O registro declarado da tabela (EstornoAtualizacaoCredito) não pode estar vinculado com ano de crédito (nrAnoCredito)
    // menor que o exercício financeiro de 2023.
    private Optional<ErrosImportacaoSIMAM> validateNrAnoEstorno(EstornoAtualizacaoMonetariaCredValidacaoDTO dto) {
        // The comparison uses the credit year of the reversed update. A year of 2023 passes and
        // 2022 fails; a missing update is rule 1334's. The year is fixed here and in the message.
        if (Objects.nonNull(dto.getNrAnoCredito()) && dto.getNrAnoCredito() < 2023L) {
            return Optional.of(
                    ErrosImportacaoSIMAM.from(dto.getIdTceAtualizaMoneCredEst(),
                            "O registro declarado da tabela (EstornoAtualizacaoCredito) não pode estar vinculado com ano " +
                                    "de crédito (nrAnoCredito) menor que o exercício financeiro de 2023.",
                            2244L,
                            TipoRegistroSimAm.ESTORNO_ATUALIZACAO_MONETARIA_CREDITO)
            );
        }
        return Optional.empty();
    }
}

/*
 * Validates one monetary-update record of a Spring Batch import and returns the rules it breaks as
 * ErrosImportacaoSIMAM entries tagged ATUALIZACAO_MONETARIA_CREDITO. Each private check inspects
 * values already present on the DTO and returns either an error wrapped in an Optional or an empty
 * Optional. The public method runs all nine checks in a fixed order, collects the Optionals and
 * unwraps the filled ones. The result therefore keeps check order and is empty when nothing fails.
 * Only the date check touches the step, reading the dataFinal job parameter.
 */
package br.com.ralronex.tributos.service.simam.validacaoregrasimportacao;

import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.AttMonetariaCreditoValidacaoDTO;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;
import br.com.ralronex.tributos.util.DateUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.batch.core.StepExecution;
import org.springframework.stereotype.Service;

@Service
public class AtualizacaoMonetariaCreditoValidacaoService {

    /**
     * Escopo code that a record's law/act must carry. Any other value, including null, fails with
     * 1328.
     */
    private static final Long CODIGO_ESCOPO_LEI = 22L;
    /**
     * Accepted update-type ids. A type outside 1, 2 and 3 fails with 1329.
     */
    private final static Set<Long> tipoAtualizacaoCredito = Set.of(1L, 2L, 3L);

    /**
     * Checks never short-circuit, so a record can collect several errors at once.
     */
    public List<ErrosImportacaoSIMAM> validateAttMonetariaCredito(AttMonetariaCreditoValidacaoDTO attMonetariaCreditoValidacaoDTO, StepExecution stepExecution) {
        List<Optional<ErrosImportacaoSIMAM>> erros = new ArrayList<>();

        // The two duplicate checks differ. According to their messages, 1325 concerns idPessoa,
        // nrAtualizacao and nrAnoAtualizacao, while 2115 concerns nrCredito and nrAnoCredito.
        erros.add(validateRegistroDuplicado(attMonetariaCreditoValidacaoDTO));
        erros.add(validateSequenciaNrAtualizacao(attMonetariaCreditoValidacaoDTO));
        erros.add(validateNrCreditoNrAnoCredito(attMonetariaCreditoValidacaoDTO));
        erros.add(validateCdControleLeiAto(attMonetariaCreditoValidacaoDTO));
        erros.add(validateTipoAtualizacaoCredito(attMonetariaCreditoValidacaoDTO));
        erros.add(validateDtAtualizacao(attMonetariaCreditoValidacaoDTO, stepExecution));
        erros.add(validateVlAtualizacao(attMonetariaCreditoValidacaoDTO));
        erros.add(validateRegistroCreditoDuplicado(attMonetariaCreditoValidacaoDTO));
        erros.add(validateAnoAtualizacao(attMonetariaCreditoValidacaoDTO));

        return erros.stream()
                .flatMap(Optional::stream) // Filter out empty Optionals and unwrap non-empty ones
                .collect(Collectors.toList());
    }

    /**
     * Every error is built from the record's idTceAtualizaMoneCred, so all errors for one record
     * carry the same id.
     */
    private Optional<ErrosImportacaoSIMAM> validateRegistroDuplicado(AttMonetariaCreditoValidacaoDTO attMonetariaCreditoValidacaoDTO) {
        // A count of 1 means the record is alone under its key. A count of 2 or more is reported
        // as a duplicate with 1325.
        if (attMonetariaCreditoValidacaoDTO.getQtdRegistrosAttMoneCredito() > 1L) {
            return Optional.of(ErrosImportacaoSIMAM.from(attMonetariaCreditoValidacaoDTO.getIdTceAtualizaMoneCred(),
                    "A combinação (idPessoa, nrAtualizacao e nrAnoAtualizacao) da tabela (AtualizacaoMonetariaCredito) apresenta-se com registro duplicado.",
                    1325L, TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateSequenciaNrAtualizacao(AttMonetariaCreditoValidacaoDTO attMonetariaCreditoValidacaoDTO) {
        // Requires nrAtualizacao to be exactly one more than the previous number. For example, 5
        // after 4 passes, while 6 after 4 or a repeated 4 fails with 1326.
        if (attMonetariaCreditoValidacaoDTO.getNrAtualizacao() - attMonetariaCreditoValidacaoDTO.getNrAtualizacaoAnterior() != 1L) {
            return Optional.of(ErrosImportacaoSIMAM.from(attMonetariaCreditoValidacaoDTO.getIdTceAtualizaMoneCred(),
                    "O Número e Ano da Atualização Monetária (nrAtualizacao e nrAnoAtualizacao) da tabela (AtualizacaoMonetariaCredito) apresenta-se quebra da ordem sequencial no ano de trabalho.",
                    1326L, TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateNrCreditoNrAnoCredito(AttMonetariaCreditoValidacaoDTO attMonetariaCreditoValidacaoDTO) {
        // Only the presence of both fields is checked. A null in either one is reported with the
        // LancamentoCredito-missing message, code 1327.
        if (Objects.isNull(attMonetariaCreditoValidacaoDTO.getNrCredito())
                || Objects.isNull(attMonetariaCreditoValidacaoDTO.getNrAnoCredito())) {
            return Optional.of(ErrosImportacaoSIMAM.from(attMonetariaCreditoValidacaoDTO.getIdTceAtualizaMoneCred(),
                    "A combinação (nrCredito e nrAnoCredito) declarada da tabela (AtualizacaoCredito) não existe na tabela (LancamentoCredito)",
                    1327L, TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateCdControleLeiAto(AttMonetariaCreditoValidacaoDTO attMonetariaCreditoValidacaoDTO) {
        if (Objects.isNull(attMonetariaCreditoValidacaoDTO.getEscopoLei())
                || !CODIGO_ESCOPO_LEI.equals(attMonetariaCreditoValidacaoDTO.getEscopoLei())) {
            return Optional.of(ErrosImportacaoSIMAM.from(attMonetariaCreditoValidacaoDTO.getIdTceAtualizaMoneCred(),
                    "O Controle de Lei/Ato (cdControleLeiAto) declarado na tabela (AtualizacaoCredito) não existe na tabela (LeiAto) com (idEscopo) = 22.",
                    1328L, TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateTipoAtualizacaoCredito(AttMonetariaCreditoValidacaoDTO attMonetariaCreditoValidacaoDTO) {
        if (!tipoAtualizacaoCredito.contains(attMonetariaCreditoValidacaoDTO.getIdTipoAtualizacaoCredito())) {
            return Optional.of(ErrosImportacaoSIMAM.from(attMonetariaCreditoValidacaoDTO.getIdTceAtualizaMoneCred(),
                    "O Tipo de Atualização do Crédito (idTipoAtualizaocaCredito) da tabela (AtualizacaoCredito) não existe na tabela (TipoAtualizacaoCredito).",
                    1329L, TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO));
        }
        return Optional.empty();
    }

    /**
     * Unlike the other checks, this one needs the step, and it reads the parameter again for each
     * record it validates.
     */
    private Optional<ErrosImportacaoSIMAM> validateDtAtualizacao(AttMonetariaCreditoValidacaoDTO attMonetariaCreditoValidacaoDTO, StepExecution stepExecution) {
        // Reads dataFinal through the job execution. A missing parameter throws a
        // NullPointerException from requireNonNull.
        LocalDate mesValidacao = DateUtils.dateToLocalDate(Objects.requireNonNull(stepExecution.getJobExecution().getJobParameters().getDate("dataFinal")));
        // isAfter is strict. With dataFinal 2024-03-31, an update dated 2024-03-31 passes and one
        // dated 2024-04-01 fails with 1330.
        if (attMonetariaCreditoValidacaoDTO.getDtAtualizacao().isAfter(mesValidacao)) {
            return Optional.of(ErrosImportacaoSIMAM.from(attMonetariaCreditoValidacaoDTO.getIdTceAtualizaMoneCred(), "A Data da Atualização (dtAtualizacao) da tabela (AtualizacaoCredito) não pode ser maior que o mês/ano de trabalho.",
                    1330L, TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateVlAtualizacao(AttMonetariaCreditoValidacaoDTO attMonetariaCreditoValidacaoDTO) {
        // Zero passes; only values below zero fail with 1331.
        if (attMonetariaCreditoValidacaoDTO.getVlAtualizacao().compareTo(BigDecimal.ZERO) < 0) {
            return Optional.of(ErrosImportacaoSIMAM.from(attMonetariaCreditoValidacaoDTO.getIdTceAtualizaMoneCred(),
                    "O Valor da Atualização (vlAtualizacao) da tabela (AtualizacaoCredito) não pode ser negativo.",
                    1331L, TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateRegistroCreditoDuplicado(AttMonetariaCreditoValidacaoDTO attMonetariaCreditoValidacaoDTO) {
        // A null count is also treated as a duplicate, so only a present count of 1 or less passes
        // code 2115.
        if (Objects.isNull(attMonetariaCreditoValidacaoDTO.getNrAtualizacaoCredito())
                || attMonetariaCreditoValidacaoDTO.getNrAtualizacaoCredito() > 1L) {
            return Optional.of(ErrosImportacaoSIMAM.from(attMonetariaCreditoValidacaoDTO.getIdTceAtualizaMoneCred(),
                    "A combinação (nrCredito e nrAnoCredito) da tabela (AtualizacaoCredito) apresenta-se com registro duplicado.",
                    2115L, TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateAnoAtualizacao(AttMonetariaCreditoValidacaoDTO attMonetariaCreditoValidacaoDTO) {
        // A null year is skipped here because 1327 already reports it. A year of 2022 fails with
        // 2243, while 2023 and later pass.
        if (Objects.nonNull(attMonetariaCreditoValidacaoDTO.getNrAnoCredito())
                && attMonetariaCreditoValidacaoDTO.getNrAnoCredito() < 2023L) {
            return Optional.of(ErrosImportacaoSIMAM.from(attMonetariaCreditoValidacaoDTO.getIdTceAtualizaMoneCred(),
                    "O registro declarado na tabela (AtualizacaoCredito) não pode estar vinculado com ano de crédito (nrAnoCredito) menor que o exercício financeiro de 2023.",
                    2243L, TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO));
        }
        return Optional.empty();
    }
}
